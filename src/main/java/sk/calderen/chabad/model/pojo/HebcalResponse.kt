/*
 * Top-level Hebcal response whose items list Gson fills. The list stays null when the key is
 * missing.
 */
package sk.calderen.chabad.model.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HebcalResponse {

    @SerializedName("items")
    @Expose
    var items: List<HebcalItem>? = null

}
