package com.dalvetor.app

import okhttp3.Call
import okhttp3.Request

/** Sends an admin read: GET with the session's bearer token; check runs again as the call goes out. */
class AdminReadSender {
    class Result(val status: Int, val json: String)

    fun prepare(url: String, token: String, check: () -> Unit): Call =
        checkedCall(Request.Builder().url(url).header("Authorization", "Bearer $token").build(), check)

    fun execute(call: Call) = call.execute().use { Result(it.code, it.body!!.string()) }
}
