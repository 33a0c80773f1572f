/*
 * Talks HTTP to a server on localhost. fetch GETs plugins/catalogue, decodes the JSON list and
 * publishes it in listings. download GETs plugins/download/<id> and reads the whole body into
 * memory while reporting progress. Both calls block the calling thread, and both throw IOException
 * on any status other than 200.
 */
package app.ui.plugins

import ge.devtool.app.storage.AppFlavor
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The plugin marketplace and its downloads, on the local server whose port is the
 * `devtool.serverPort` setting (see AppFlavor). [listings] holds the catalogue last fetched.
 */
object PluginMarketplace {
    /**
     * Unknown keys in the catalogue JSON are ignored, so extra fields from the server don't fail
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The client is built on first use. Its 5-second limit covers connecting only, while each
     * request carries its own 30-second timeout.
     */
    private val client: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build() }
    private val mutableListings = MutableStateFlow<List<InstalledPluginInfo>>(emptyList())

    val listings: StateFlow<List<InstalledPluginInfo>> = mutableListings.asStateFlow()

    /** Fetches the catalogue into [listings]. Blocks; throws when the marketplace can't be read. */
    fun fetch(): List<InstalledPluginInfo> {
        val response = client.send(request("catalogue"), HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) throw IOException("The marketplace answered HTTP ${response.statusCode()}.")
        // listings changes only after a 200 and a successful decode; any failure leaves the last
        // catalogue in place.
        return json.decodeFromString(ListSerializer(InstalledPluginInfo.serializer()), response.body())
            .also { mutableListings.value = it }
    }

    /** Downloads [id]'s package, telling [onProgress] the share read so far. Blocks. */
    fun download(id: String, onProgress: (Float) -> Unit): ByteArray {
        val response = client.send(request("download/$id"), HttpResponse.BodyHandlers.ofInputStream())
        if (response.statusCode() != 200) {
            // The stream body has to be closed here, because the use block below never runs on
            // this path.
            response.body().close()
            throw IOException("The download of $id failed (HTTP ${response.statusCode()}).")
        }
        // This is -1 when the server sends no Content-Length, and then no progress is reported at
        // all.
        val total = response.headers().firstValueAsLong("Content-Length").orElse(-1L)
        val out = ByteArrayOutputStream()
        response.body().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
                // The share is the bytes read so far over the total. For example, 4096 of 16384
                // bytes reports 0.25. It can pass 1 if more bytes arrive than were announced.
                if (total > 0) onProgress(out.size().toFloat() / total)
            }
        }
        return out.toByteArray()
    }

    private fun request(path: String): HttpRequest =
        HttpRequest.newBuilder(URI("http://localhost:${AppFlavor.serverPort()}/plugins/$path"))
            .timeout(Duration.ofSeconds(30))
            .GET()
            .build()
}
