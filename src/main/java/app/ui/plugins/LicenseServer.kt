package app.ui.plugins

import ge.devtool.app.storage.AppFlavor
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Checks a license key with the license server on this machine's local server, whose port is the
 * `devtool.serverPort` setting (see AppFlavor). In this build that server is the stand-in in
 * stubs/, which refuses every key.
 */
object LicenseServer {
    private val client: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build() }

    /** Null when the server accepts [key] for this install's machine id; else why the key wasn't accepted. Blocks. */
    fun check(key: String): String? {
        val body = JsonObject(mapOf("key" to JsonPrimitive(key), "machineId" to JsonPrimitive(ConsoleIdProvider.currentId()))).toString()
        val request = HttpRequest.newBuilder(URI("http://localhost:${AppFlavor.serverPort()}/license/activate"))
            .timeout(Duration.ofSeconds(10))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        val response = try {
            client.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            return "Couldn't reach the license server (${e.message ?: e::class.simpleName})."
        }
        val answer = runCatching { Json.parseToJsonElement(response.body()).jsonObject }.getOrNull()
        val valid = runCatching { answer?.get("valid")?.jsonPrimitive?.boolean }.getOrNull() == true
        if (response.statusCode() == 200 && valid) return null
        return answer?.get("message")?.jsonPrimitive?.contentOrNull
            ?: "The license server refused the key (HTTP ${response.statusCode()})."
    }
}
