/*
 * Sends JSON and multipart requests to paths under RemoteAppConfig.apiBase and suspends until the
 * OkHttp callback answers. Both call and upload first check RemoteAppConfig.blocked, add the same
 * Accept, visitor id and user agent headers, attach a bearer token from SecureSession when one is
 * stored, and enqueue on a shared client that does not follow redirects. Success resumes with the
 * parsed JSON object. Network failures, non-2xx statuses and unreadable bodies resume with an
 * exception, usually ApiError. The session and the persisted visitor id are state that every
 * request shares.
 */
package com.renvoro.app

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class Api(context: Context) {
    val session = SecureSession(context.applicationContext)

    /**
     * Read once per instance: the first run stores a random UUID, so later launches send the same
     * X-Visitor-Id; apply writes it asynchronously.
     */
    private val visitorId = context.getSharedPreferences("animes-visitor", Context.MODE_PRIVATE)
        .getString("id", null) ?: UUID.randomUUID().toString().also {
        context.getSharedPreferences("animes-visitor", Context.MODE_PRIVATE).edit().putString("id", it).apply()
    }

    suspend fun call(path: String, method: String = "GET", data: JSONObject? = null): JSONObject =
        suspendCancellableCoroutine { continuation ->
            if (RemoteAppConfig.blocked) {
                // Fails with status 426 before any request is built.
                continuation.resumeWithException(ApiError(426, RemoteAppConfig.blockedMessage))
                return@suspendCancellableCoroutine
            }
            val builder = Request.Builder()
                .url(RemoteAppConfig.apiBase + path)
                .header("Accept", "application/json")
                .header("X-Visitor-Id", visitorId)
                .header("User-Agent", "RenvoRo Android/1.2")
            // The match is on the exact path string, so "login" skips the token but "login?next=x"
            // still sends it.
            if (path !in listOf("login", "register", "session/exchange")) {
                session.get("token")?.let { builder.header("Authorization", "Bearer $it") }
            }
            if (method != "GET") {
                // Any non-GET method always carries a JSON body, "{}" when data is null; data is
                // ignored for GET.
                builder.method(method, (data ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
            val call = client.newCall(builder.build())
            // Cancelling the coroutine cancels the HTTP call, and the isActive checks below stop a
            // late callback from resuming a finished continuation.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(ApiError(0, "Não foi possível conectar. Confira a internet e tente novamente."))
                }
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        try {
                            val raw = it.body?.string().orEmpty()
                            // A blank body counts as an empty object; a non-JSON body becomes an
                            // ApiError with the HTTP code, delivered by the catch below.
                            val json = if (raw.isBlank()) JSONObject() else try { JSONObject(raw) } catch (e: Exception) {
                                throw ApiError(it.code, "Resposta inesperada do servidor.")
                            }
                            if (!it.isSuccessful) {
                                // Dropping the token means later calls go out without
                                // Authorization until a new one is stored.
                                if (it.code == 401) {
                                    session.remove("token")
                                }
                                val errors = json.optJSONObject("errors")
                                var message = json.optString("message", "Não foi possível concluir.")
                                // A 429 gets the local wording only when the server text contains
                                // "Too Many"; otherwise the server message stays.
                                if (it.code == 429 && message.contains("Too Many", ignoreCase = true)) {
                                    message = "Muitos envios em pouco tempo. Aguarde um minuto e tente novamente."
                                }
                                // The first array entry under the first key wins; for example
                                // {"errors":{"email":["taken"]}} yields "taken".
                                if (errors != null && errors.keys().hasNext()) {
                                    val key = errors.keys().next()
                                    message = errors.optJSONArray(key)?.optString(0) ?: message
                                }
                                throw ApiError(it.code, message, json)
                            }
                            if (continuation.isActive) continuation.resume(json)
                        } catch (e: Exception) {
                            if (continuation.isActive) continuation.resumeWithException(e)
                        }
                    }
                }
            })
        }

    @Throws(IOException::class)
    suspend fun upload(path: String, file: File): JSONObject = suspendCancellableCoroutine { continuation ->
        if (RemoteAppConfig.blocked) {
            continuation.resumeWithException(ApiError(426, RemoteAppConfig.blockedMessage)); return@suspendCancellableCoroutine
        }
        // The whole file is read into memory and always sent as field "avatar", named avatar.jpg
        // with type image/jpeg.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("avatar", "avatar.jpg", file.readBytes().toRequestBody("image/jpeg".toMediaType()))
            .build()
        val builder = Request.Builder()
            .url(RemoteAppConfig.apiBase + path)
            .header("Accept", "application/json")
            .header("X-Visitor-Id", visitorId)
            .header("User-Agent", "RenvoRo Android/1.2")
            .post(multipart)
        // Unlike call, the token is attached for every path and a 401 does not clear it.
        session.get("token")?.let { builder.header("Authorization", "Bearer $it") }
        val call = client.newCall(builder.build())
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = if (continuation.isActive) continuation.resumeWithException(ApiError(0, "Não foi possível enviar a foto.")) else Unit
            override fun onResponse(call: Call, response: Response): Unit = response.use {
                try {
                    // The body is parsed directly, so a blank or non-JSON body throws
                    // JSONException, which is delivered as-is rather than as ApiError.
                    val json = JSONObject(it.body?.string().orEmpty())
                    if (!it.isSuccessful) {
                        throw ApiError(it.code, json.optString("message", "Falha no envio da foto."))
                    }
                    if (continuation.isActive) continuation.resume(json)
                } catch (e: Exception) {
                    if (continuation.isActive) continuation.resumeWithException(e)
                }
            }
        })
    }

    companion object {
        /**
         * One client for all instances, inheriting AppNetwork's DNS and timeouts; with redirects
         * off, a 3xx reaches onResponse as unsuccessful and takes the error path.
         */
        private val client = AppNetwork.client.newBuilder()
            .followRedirects(false)
            .build()
    }
}
