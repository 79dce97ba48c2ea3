/*
 * Declares the news endpoints: paged and first-page post lists with embedded data, and a raw
 * download by absolute URL returned as an unparsed Call.
 */
package sk.calderen.chabad.rest

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url
import sk.calderen.chabad.model.pojo.NewsResponse

interface ZsidoApi {

    @GET("wp-json/wp/v2/posts?_embed")
    fun getMoreNews(@Query("page")page:Int): Observable<List<NewsResponse>>

    @GET("wp-json/wp/v2/posts?_embed")
    fun getNews(): Observable<List<NewsResponse>>


    @GET
    fun downloadPDF(
        @Url fileUrl: String): Call<ResponseBody>

}
