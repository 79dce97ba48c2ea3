/*
 * Holds the reading references of one Hebcal item. The JSON keys "1" through "7" map to ley1 to
 * ley7 because numeric keys cannot be Kotlin names. The maftir, haftarah and torah strings map
 * directly. Any key absent from the JSON leaves its field null.
 */
package sk.calderen.chabad.model.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Leyning {

    @SerializedName("1")
    @Expose
    val ley1: String? = null
    @SerializedName("2")
    @Expose
    val ley2: String? = null
    @SerializedName("3")
    @Expose
    val ley3: String? = null
    @SerializedName("4")
    @Expose
    val ley4: String? = null
    @SerializedName("5")
    @Expose
    val ley5: String? = null
    @SerializedName("6")
    @Expose
    val ley6: String? = null
    @SerializedName("7")
    @Expose
    val ley7: String? = null
    @SerializedName("maftir")
    @Expose
    val maftir: String? = null
    @SerializedName("haftarah")
    @Expose
    val haftarah: String? = null
    @SerializedName("torah")
    @Expose
    val torah: String? = null
}
