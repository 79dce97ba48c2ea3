package sk.calderen.chabad.model.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One centre of a Center location. latitude and longitude are the location's coordinates.
 * categoryTitle is the English category title that MapFragment matches with map_caregory.
 * categoryTitleHu, categoryId, groupPosition, centerPosition, groupCount and distance have no
 * Expose annotation: MapFragment.parseCenters computes them, and a Gson built with
 * excludeFieldsWithoutExposeAnnotation neither reads nor writes them.
 */
class CommunityCenter(@field:SerializedName("title")
                      @field:Expose
                      var title: String? = null, @field:SerializedName("latitude")
                      @field:Expose
                      var latitude: Double? = null, @field:SerializedName("longitude")
                      @field:Expose
                      var longitude: Double? = null, @field:SerializedName("address")
                      @field:Expose
                      var address: String? = null, @field:SerializedName("about")
                      @field:Expose
                      var about: String? = null, @field:SerializedName("rabbi")
                      @field:Expose
                      var rabbi: String? = null, @field:SerializedName("email")
                      @field:Expose
                      var email: String? = null, @field:SerializedName("web")
                      @field:Expose
                      var web: String? = null, @field:SerializedName("phoneNumbers")
                      @field:Expose
                      var phoneNumbers: List<String>? = null, @field:SerializedName("category")
                      @field:Expose
                      var categoryTitle: String? = null,
                      var categoryTitleHu: String? = null,
                      var categoryId: Int? = null,
                      var groupPosition: Int? = null,
                      var centerPosition: Int? = null,
                      var groupCount: Int? = null,
                      var distance: String? = null)
