/*
 * Holds the rendered text of a JSON title object, filled by Gson.
 */
package sk.calderen.chabad.model.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Title {

    @SerializedName("rendered")
    @Expose
    var rendered: String? = null
}
