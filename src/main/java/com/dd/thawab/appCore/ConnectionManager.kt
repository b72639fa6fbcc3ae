package com.dd.thawab.appCore

import com.dd.thawab.R
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Sends requests asynchronously with OkHttp. The completion callback runs on an OkHttp background
 * thread, not the main thread.
 */
class ConnectionManager {

    /**
     * Parameters are appended straight after connectionURL as key=value pairs joined by "&", each
     * value URL-encoded as UTF-8. No "?" is added, so connectionURL must already end where the
     * query begins. For example, {a=1, b=x y} gives "a=1&b=x+y", in HashMap iteration order.
     */
    fun GetMethodToConnectApi(
            connectionURL : String, parameters: Map<String, *>,
            completion: (requestCompletionHandler) -> Unit) {

        // A new client is built for every call.
        val client = OkHttpClient()

        var restMethod = ""

        // Build rest method
        if (parameters.count() != 0) {
            var count = parameters.count()
            for (parameter in parameters.entries){
                restMethod += parameter.key + "=" + URLEncoder.encode(parameter.value.toString(), "UTF-8")
                // count holds the entries still left, so "&" goes between pairs but never after
                // the last one.
                count--

                if (count != 0){
                    restMethod += "&"
                }
            }
        }

        var urlString : String
        // Check rest method
        if (restMethod != ""){
            urlString = connectionURL + restMethod
        } else {
            urlString = connectionURL
        }

        val request = Request.Builder()
                .url(urlString)
                .get()
                .build()

        client.newCall(request).enqueue(replyCallback(completion))
    }
    fun PostMethodToConnectApi(
            connectionURL : String, parameters: Map<String, *>,
            completion: (requestCompletionHandler) -> Unit) {

        val client = OkHttpClient()

        // Each value is sent as its toString() text, form-encoded by FormBody.
        val formBuilder = FormBody.Builder()
        for (parameter in parameters.entries){
            formBuilder.add(parameter.key, parameter.value.toString())
        }

        val request = Request.Builder()
                .url(connectionURL)
                .post(formBuilder.build())
                .build()


        client.newCall(request).enqueue(replyCallback(completion))
    }

    /**
     * The reply handling shared by GET and POST: completion gets the body, or false with a message.
     */
    private fun replyCallback(completion: (requestCompletionHandler) -> Unit) = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            completion(requestCompletionHandler(false, e.message + ""))
        }
        override fun onResponse(call: Call, response: Response) {
            // The header is matched exactly, so "text/html; charset=utf-8" falls through to
            // the success branch.
            val c = response.header("Content-Type")

            when {
                c == "text/html" -> { response.close(); completion(requestCompletionHandler(false, "{\"message\":\""+ AppConstants.appContext.getString(R.string.text_error_404) +"\"}")) }
                // A body cut off while it is read fails here, after onResponse began, so
                // OkHttp would not call onFailure.
                else -> completion(try { requestCompletionHandler(true, response.body()?.string()!!) } catch (e: IOException) { requestCompletionHandler(false, e.message + "") })
            }

        }
    }
}
