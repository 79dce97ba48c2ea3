package sk.calderen.chabad.model.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One WordPress post as ZsidoApi returns it (wp-json/wp/v2/posts?_embed). Each field stays null
 * if its key is absent; embedded holds the featured media only when the request asks for _embed.
 */
class NewsResponse {

    @SerializedName("title")
    @Expose
    var title: Title? = null

    @SerializedName("content")
    @Expose
    var content: Content? = null

    @SerializedName("excerpt")
    @Expose
    var excerpt: Excerpt? = null

    @SerializedName("_embedded")
    @Expose
    var embedded: Embeded? = null
}
