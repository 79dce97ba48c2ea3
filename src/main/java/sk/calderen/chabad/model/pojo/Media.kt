/*
 * Holds the source_url string of one media entry, filled by Gson.
 */
package sk.calderen.chabad.model.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Media {

    @SerializedName("source_url")
    @Expose
    var sourceUrl: String? = null
}
