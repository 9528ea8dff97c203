package com.dalvetor.app

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val client = OkHttpClient()

/** A call of the shared client that runs check just before it goes out, so a voided call never leaves. */
internal fun checkedCall(request: Request, check: () -> Unit): Call =
    client.newBuilder().addInterceptor { check(); it.proceed(it.request()) }.build().newCall(request)

/** Sends a binder request to the backend with the session's JWT. */
class BinderSender {
    class Result(val status: Int, val json: String)

    fun prepare(method: String, endpoint: String, body: String?, jwt: String, check: () -> Unit): Call =
        checkedCall(
            Request.Builder().url(BinderPolicy.url(method, endpoint)).header("Authorization", "Bearer $jwt")
                .method(method, body?.toRequestBody("application/json".toMediaType())).build(),
            check,
        )

    fun execute(call: Call) = call.execute().use { Result(it.code, it.body!!.string()) }
}
