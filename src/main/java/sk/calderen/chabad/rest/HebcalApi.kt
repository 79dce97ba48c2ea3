/*
 * Declares Retrofit endpoints for the Hebcal calendar service, each returning an RxJava Observable
 * of a Gson-parsed HebcalResponse. Fixed flags sit in the relative path, and the caller's values
 * are added as query parameters, so every call must supply coordinates, a time zone id and a
 * language code.
 */
package sk.calderen.chabad.rest

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query
import sk.calderen.chabad.model.pojo.HebcalResponse

interface HebcalApi {

    /**
     * Differs from the next endpoint in fixing month in the path instead of taking it as a
     * parameter.
     */
    @GET("hebcal/?v=1&cfg=json&maj=on&min=on&mod=on&nx=on&month=x&ss=on&mf=on&c=on&geo=pos&m=50&s=on")
    fun getHebcalEvents(
        @Query("year") year: Int, @Query("latitude") latitude: Float, @Query("longitude") longitude: Float
        , @Query("tzid") tzId: String, @Query("lg") lg: String
    ): Observable<HebcalResponse>

    @GET("hebcal/?v=1&cfg=json&maj=on&min=on&mod=on&nx=on&ss=on&mf=on&c=on&geo=pos&m=50&s=on")
    fun getHebcalEventsForMonth(
        @Query("year") year: Int, @Query("month") month: Int, @Query("latitude") latitude: Float,
        @Query("longitude") longitude: Float, @Query("tzid") tzId: String, @Query("lg") lg: String
    ): Observable<HebcalResponse>

    /**
     * The Gregorian date is passed as separate year, month and day integers.
     */
    @GET("shabbat?cfg=json&leyning=off&geo=pos&m=50")
    fun getNextShabbos(
        @Query("latitude") latitude: Float, @Query("longitude") longitude: Float
        , @Query("tzid") tzId: String,@Query("lg") lg: String, @Query("gy") year: Int
    ,@Query("gm")month:Int,@Query("gd") day: Int
    ): Observable<HebcalResponse>
}
