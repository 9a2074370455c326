/*
 * Fetches two JSON documents from one server and hands them to callers as parsed objects through
 * callbacks. device and banner each start a coroutine on GlobalScope, which runs on the default
 * background dispatcher, and call get. get performs a blocking OkHttp request. The response body
 * is then read and parsed with the shared GSON instance. Success data, HTTP errors and thrown
 * exceptions are all delivered on the main dispatcher. Shared state is limited to the CLIENT and
 * GSON singletons.
 */
package com.fenvodex.bt.util

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.fenvodex.bt.json.BannerData
import com.fenvodex.bt.json.DeviceData
import kotlin.io.use
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object Api {

    private inline fun <reified T> ofJson(json: String): T? {
        return try {
            GSON.fromJson(json, T::class.java)
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * The server's address; the system property bt.api.host points Api at another one.
     */
    private val HOST: String
        get() = System.getProperty("bt.api.host", "http://api.example")

    @JvmField
    val CLIENT: OkHttpClient = OkHttpClient.Builder().build()

    @JvmField
    val GSON: Gson = GsonBuilder().create()

    /**
     * Appends each non-empty query pair to the URL and runs the call synchronously. For example,
     * get(url, "a" to "1", "b" to "") requests url?a=1. The caller owns the returned Response and
     * must close it, as device and banner do with use.
     */
    internal fun get(url: String, vararg queries: Pair<String, String>): Response {
        val uri = Uri.parse(url).buildUpon().apply {
            // queries with an empty value are left out of the URL
            queries.filter { it.second.isNotEmpty() }.forEach { (k, v) ->
                appendQueryParameter(k, v)
            }
        }.build()
        val request = Request.Builder().url(uri.toString()).build()
        // execute blocks the calling thread and throws on network failure, so callers run it
        // inside a coroutine with a catch around it.
        return CLIENT.newCall(request).execute()
    }

    /**
     * Returns the launched Job. The caller can cancel it, but nothing here waits on it.
     */
    fun device(onSuccess: (DeviceData) -> Unit, onFailure: (Exception) -> Unit) = GlobalScope.launch {
        try {
            get("$HOST/web/bt_reader/bt.json").use { response ->
                if (response.isSuccessful) {
                    // A missing body or a failed read becomes null, which is then reported as
                    // Unknown Format.
                    val json = try {
                        response.body()?.string()
                    } catch (ex: Exception) {
                        null
                    }
                    if (json == null) {
                        // Thrown inside the try, so it is delivered through the outer catch to
                        // onFailure.
                        throw Exception("Unknown Format")
                    } else {
                        val data = try {
                            GSON.fromJson(json, DeviceData::class.java)
                        } catch (ex: Exception) {
                            null
                        }
                        if (data == null) {
                            throw Exception("Unknown Format")
                        } else {
                            withContext(Dispatchers.Main) { onSuccess(data) }
                        }
                    }
                } else {
                    // A non-2xx status is reported as code and message, for example "404, Not
                    // Found".
                    withContext(Dispatchers.Main) { onFailure(RuntimeException("${response.code()}, ${response.message()}")) }
                }
            }
        } catch (ex: Exception) {
            withContext(Dispatchers.Main) { onFailure(ex) }
        }
    }

    /**
     * Same flow as device, but it reads banner.json and parses it into BannerData.
     */
    fun banner(onSuccess: (BannerData) -> Unit, onFailure: (Exception) -> Unit) = GlobalScope.launch {
        try {
            get("$HOST/web/bt_reader/banner.json").use { response ->
                if (response.isSuccessful) {
                    val json = try {
                        response.body()?.string()
                    } catch (ex: Exception) {
                        null
                    }
                    if (json == null) {
                        throw Exception("Unknown Format")
                    } else {
                        val data = try {
                            GSON.fromJson(json, BannerData::class.java)
                        } catch (ex: Exception) {
                            null
                        }
                        if (data == null) {
                            throw Exception("Unknown Format")
                        } else {
                            withContext(Dispatchers.Main) { onSuccess(data) }
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) { onFailure(RuntimeException("${response.code()}, ${response.message()}")) }
                }
            }
        } catch (ex: Exception) {
            withContext(Dispatchers.Main) { onFailure(ex) }
        }
    }
}
