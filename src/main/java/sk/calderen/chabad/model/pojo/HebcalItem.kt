/*
 * Read-only model of one entry in a Hebcal response. Gson sets the val fields by reflection
 * despite their null initialisers, and leyning holds a nested Leyning object. A key absent from
 * the JSON leaves its field null.
 */
package sk.calderen.chabad.model.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HebcalItem {

    @SerializedName("title")
    @Expose
    val title: String? = null

    @SerializedName("date")
    @Expose
    val date: String? = null

    @SerializedName("yomtov")
    @Expose
    val yomtov: Boolean? = null

    @SerializedName("category")
    @Expose
    val category: String? = null

    @SerializedName("memo")
    @Expose
    val memo: String? = null


    @SerializedName("leyning")
    @Expose
    val leyning: Leyning? = null

}
