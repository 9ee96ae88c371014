/*
 * Declares a Retrofit API with a streamed file download from any URL and a JSON POST that returns
 * Path records; create() builds the working instance both calls go through.
 */
package pl.renbelio.sanokmuzeumhistoryczne.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import java.util.ArrayList

import okhttp3.ResponseBody

import pl.renbelio.sanokmuzeumhistoryczne.Constants
import pl.renbelio.sanokmuzeumhistoryczne.models.Path

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface RetrofitClient {

    @Streaming
    @GET
    fun downloadFileWithDynamicUrlSync(@Url fileUrl: String): Call<ResponseBody>

    /**
     * The relative path is resolved against Constants.RETROFIT_POST_URL, and the response array is
     * parsed by Gson into Path objects.
     */
    @Headers("Body: x-www-form-urlencoded")
    @POST("renbelio")
    fun getDataFromApi(@Body body: JsonObject?): Call<ArrayList<Path>>

    companion object {
        fun create(): RetrofitClient {
            val gson: Gson = GsonBuilder()
                .setLenient()
                .create()
            // Converters are tried in order: scalars handles String and primitive types, and
            // everything else goes to the lenient Gson.
            val retrofit = Retrofit.Builder()
                .baseUrl(Constants.RETROFIT_POST_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
            return retrofit.create(RetrofitClient::class.java)
        }
    }
}
