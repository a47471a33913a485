/*
 * When fromAssets is set, answers API calls from bundled JSON assets, building each response
 * locally without calling chain.proceed.
 */
package workout.fitness.health.retrofit

import android.content.Context
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * While fromAssets is set, answers each request with the asset file its path names (404 when
 * there is none), so the API needs no network; otherwise the request goes through.
 */
class ApiInterceptor(context: Context, private val fromAssets: Boolean) : Interceptor {
    private val assets = context.applicationContext.assets

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!fromAssets) return chain.proceed(chain.request())

        // A URL path "/blocks.json" becomes the asset name "blocks.json".
        val path = chain.request().url().encodedPath().removePrefix("/")
        val builder = Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
        return try {
            val json = assets.open(path).use { it.readBytes() }
            builder.code(200).message("OK")
                .body(ResponseBody.create(MediaType.get("application/json"), json)).build()
        } catch (e: IOException) {
            // Any IOException while reading the asset, including a missing file, becomes a 404
            // with an empty body.
            builder.code(404).message("Not Found").body(ResponseBody.create(null, "")).build()
        }
    }
}
