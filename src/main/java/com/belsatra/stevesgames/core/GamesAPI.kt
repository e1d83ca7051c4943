/*
 * Sends HTTP requests to the stats API on the IO dispatcher and turns each reply into a JSON body
 * plus its raw Set-Cookie headers, raising GamesAPIError on failure. login builds on request: it
 * posts the credentials, takes the session and CSRF cookies from the reply, and bundles them with
 * the account identity into a GamesSession. Passing that session back into request adds the Cookie
 * header to every call, and the CSRF token and Origin to non-GET calls.
 */
package com.belsatra.stevesgames.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class GamesAPI {
    suspend fun request(
        path: String,
        method: String = "GET",
        body: String? = null,
        credentials: GamesSession? = null,
        expectJson: Boolean = true
    ): Reply = withContext(Dispatchers.IO) {
        val url = URL("$ORIGIN/api/stats/v1$path")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Redirects are not followed, so a 3xx status falls outside 200..299 and is thrown as
            // a Response error.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "StevesGames-Android/1.0")
            if (method != "GET") {
                connection.setRequestProperty("Origin", ORIGIN)
                credentials?.let { connection.setRequestProperty("X-CSRF-Token", it.csrf) }
            }
            credentials?.let { connection.setRequestProperty("Cookie", it.cookie) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // errorStream can be null, so the text becomes empty rather than failing.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // A body that is not JSON, or has no error field, leaves message empty, so for
                // example a 503 HTML page becomes "Could not reach your account (503).".
                val message = runCatching { JSONObject(text).optString("error", "") }.getOrDefault("")
                throw GamesAPIError.Response(status, message.ifEmpty { "Could not reach your account ($status)." })
            }
            // The status line's null header key never matches, so only real Set-Cookie headers are
            // collected, in any letter case.
            val cookies = connection.headerFields.entries
                .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                .flatMap { it.value }
            // When expectJson is false, the body and content type are ignored and an empty object
            // is returned.
            if (!expectJson) return@withContext Reply(JSONObject(), cookies)
            val contentType = connection.contentType
            if (contentType == null || !contentType.contains("json")) throw GamesAPIError.InvalidResponse
            Reply(JSONObject(text), cookies)
        } catch (error: IOException) {
            throw GamesAPIError.Network("Offline · ${error.message ?: "network unavailable"}")
        } catch (error: JSONException) {
            throw GamesAPIError.InvalidResponse
        } finally {
            // This runs on every path, including the early return and all the throws.
            connection.disconnect()
        }
    }

    suspend fun login(username: String, password: String): GamesSession {
        val payload = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("deviceName", "Steve's Games on Android")
            .toString()
        val reply = request("/auth/login", "POST", payload)
        val session = reply.setCookies.cookieValue("gst_session")
        val csrf = reply.setCookies.cookieValue("gst_csrf")
        // Both cookies must be present; a reply missing either one fails even when its status was
        // 2xx.
        if (session == null || csrf == null) throw GamesAPIError.MissingSession
        val identity = GamesIdentity.from(reply.json.getJSONObject("account"))
        // The Cookie header is rebuilt from just these two values, and any other cookies the
        // server set are dropped.
        return GamesSession(identity, "gst_session=$session; gst_csrf=$csrf", csrf)
    }

    // Value of the first Set-Cookie header whose cookie name matches.
    private fun List<String>.cookieValue(name: String): String? =
        firstNotNullOfOrNull { header ->
            val pair = header.substringBefore(';')
            // For "gst_csrf=abc=1; Path=/", pair is "gst_csrf=abc=1", the name "gst_csrf" matches,
            // and the value returned is "abc=1", untrimmed.
            if (pair.substringBefore('=').trim() == name) pair.substringAfter('=') else null
        }

    class Reply(val json: JSONObject, val setCookies: List<String>)
    companion object {
        /** The system property "stevesgames.origin" points the app at another server (the stand-in in stubs/). */
        val ORIGIN: String get() = System.getProperty("stevesgames.origin") ?: "https://arcade.example"
    }
}
