/*
 * Builds a ZsidoApi implementation with a plain OkHttp client, Gson conversion and RxJava2 call
 * adapters, without the logging that HebcalService adds. The base URL comes from a system
 * property, read once, with a default.
 */
package sk.calderen.chabad.rest

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ZsidoService {

    companion object{

        private val baseUrl = System.getProperty("chabad.url.news", "http://news.example/")

        fun create() : ZsidoApi {

            val client = OkHttpClient.Builder()
                .build()

            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build().create(ZsidoApi::class.java)
        }
    }
}
