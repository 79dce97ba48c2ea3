/*
 * Holds one place that Gson reads from JSON: its coordinates, its address and its list of
 * community centers, each mapped by its serialized name and marked for exposure.
 */
package sk.calderen.chabad.model.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * position has no SerializedName or Expose annotation, unlike the other fields, so a Gson instance
 * set to honour only Expose leaves it null. Every field defaults to null when its key is missing.
 */
class Center(@field:SerializedName("latitude")
                           @field:Expose
                           var latitude: Double? = null, @field:SerializedName("longitude")
                           @field:Expose
                           var longitude: Double? = null, @field:SerializedName("address")
                           @field:Expose
                           var address: String? = null, @field:SerializedName("communityCenters")
                           @field:Expose
                           var communityCenters: ArrayList<CommunityCenter>? = null,
                           var position: Int? = null)
