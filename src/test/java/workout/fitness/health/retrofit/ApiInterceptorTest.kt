/*
 * Runs ApiInterceptor inside a real OkHttpClient whose last interceptor answers every request with
 * 200 and "went through", so each assertion can tell whether ApiInterceptor answered from the
 * assets or passed the request on.
 */
package workout.fitness.health.retrofit

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiInterceptorTest {
    private fun get(fromAssets: Boolean, path: String): Response {
        val client = OkHttpClient.Builder()
            .addInterceptor(ApiInterceptor(RuntimeEnvironment.getApplication(), fromAssets))
            .addInterceptor { chain ->
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(null, "went through")).build()
            }
            .build()
        // The host is never reached, because the last interceptor answers without calling proceed.
        return client.newCall(Request.Builder().url("http://mock.api/$path").build()).execute()
    }

    @Test
    fun answersFromAssetsOrLetsTheRequestThrough() {
        val blocks = get(true, "blocks.json")
        assertEquals(200, blocks.code())
        assertTrue(blocks.body()!!.string().contains("\"Beginner\""))
        // With assets on, a file that is not present gives 404 and does not fall through to the
        // last interceptor.
        assertEquals(404, get(true, "missing.json").code())
        assertEquals("went through", get(false, "blocks.json").body()!!.string())
    }
}
