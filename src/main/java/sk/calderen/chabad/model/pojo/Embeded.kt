/*
 * Maps the JSON key wp:featuredmedia to a list of Media entries, each with a source URL.
 */
package sk.calderen.chabad.model.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Embeded {

    @SerializedName("wp:featuredmedia")
    @Expose
    var featuredmedia: List<Media>? = null
}
