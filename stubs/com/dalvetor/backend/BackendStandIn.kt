// Stand-in for the app's backend (https://backend.example): a small HTTP server on loopback with the
// endpoints the app calls. Calls under /api/ other than the release need a valid sign-in token.
package com.dalvetor.backend

import com.dradalin.api.session.verifiedUserId
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class BackendStandIn private constructor(private val release: JSONObject?) {
    private val images = HashMap<String, JSONObject>()
    private val records = HashMap<String, JSONObject>()

    companion object {
        /** Starts the server on a free loopback port, offering the given release if any; returns its base URL. */
        @JvmStatic
        fun start(version: String?, downloadUrl: String?): String {
            val backend = BackendStandIn(version?.let { JSONObject().put("version", it).put("download_url", downloadUrl) })
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/api/") { exchange -> exchange.use { backend.handle(it) } }
            server.start()
            return "http://${server.address.address.hostAddress}:${server.address.port}"
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(::verifiedUserId)
        val (status, answer) = try {
            when {
                path == "/api/app/android-release" && release != null -> 200 to release
                path == "/api/app/android-release" -> 404 to JSONObject()
                exchange.requestMethod != "POST" -> 405 to JSONObject()
                user == null -> 401 to JSONObject()
                else -> answer(path, user, JSONObject(exchange.requestBody.readBytes().decodeToString()))
            }
        } catch (_: Exception) {
            400 to JSONObject()
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(path: String, user: String, body: JSONObject): Pair<Int, JSONObject> {
        val image = images[body.optString("image_url")]?.takeIf { it.getString("owner") == user }
        return when (path) {
            "/api/images/upload" -> {
                Base64.getDecoder().decode(body.getString("data_base64"))
                val url = "https://backend.example/api/images/view/uploads/" +
                    UUID.randomUUID().toString().replace("-", "") + "_" + body.getString("file_name")
                images[url] = JSONObject().put("owner", user).put("image_url", url)
                    .put("content_type", body.getString("content_type")).put("data_base64", body.getString("data_base64"))
                200 to JSONObject().put("image_url", url)
            }
            "/api/images/read" ->
                if (image == null) 404 to JSONObject() else 200 to JSONObject(image, arrayOf("image_url", "content_type", "data_base64"))
            "/api/collection/photo" -> {
                val key = user + "/" + body.getString("record_id")
                val revision = records[key]?.getLong("revision") ?: 0
                when {
                    body.getLong("revision") != revision -> 409 to JSONObject().put("revision", revision)
                    image == null -> 404 to JSONObject()
                    else -> 200 to JSONObject().put("record_id", body.getString("record_id")).put("revision", revision + 1)
                        .put("image_url", image.getString("image_url")).also { records[key] = it }
                }
            }
            else -> 404 to JSONObject()
        }
    }
}
