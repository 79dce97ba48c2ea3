/*
 * Builds a HebcalApi implementation: an OkHttp client that logs every request and response,
 * wrapped by Retrofit with Gson conversion and RxJava2 call adapters. Each create call builds a
 * new client.
 */
package sk.calderen.chabad.rest

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class HebcalService {
    companion object{

        /**
         * Read once when the companion initialises; Retrofit requires the URL to end with a slash.
         */
        private val baseUrl = System.getProperty("chabad.url.hebcal", "https://hebcal.com/")

        fun create() : HebcalApi {

            val logger = HttpLoggingInterceptor()
            // BODY logs headers and full bodies.
            logger.level = HttpLoggingInterceptor.Level.BODY

            val client = OkHttpClient.Builder()
                .addInterceptor(logger)
                .build()

            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build().create(HebcalApi::class.java)
        }
    }
}
