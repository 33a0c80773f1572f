package app.ui.plugins

import ge.devtool.app.storage.AppFlavor
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The release feed and its downloads, on this machine's local server (port: the
 * `devtool.serverPort` setting, see AppFlavor). In this build that server is the stand-in in stubs/.
 */
object ReleaseFeed {
    @Serializable
    data class Release(val tag: String, val notes: String = "", val date: String = "", val size: Long, val url: String, val sha256: String)

    @Serializable
    private data class Feed(val releases: List<Release>)

    private val json = Json { ignoreUnknownKeys = true }
    private val client: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build() }

    private fun uri(path: String) = URI("http://localhost:${AppFlavor.serverPort()}$path")

    /** Every release the feed lists. Blocks; throws when the feed can't be read. */
    fun releases(): List<Release> {
        val response = client.send(HttpRequest.newBuilder(uri("/updates/feed")).timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofString())
        check(response.statusCode() == 200) { "the release feed answered HTTP ${response.statusCode()}" }
        return json.decodeFromString<Feed>(response.body()).releases
    }

    /**
     * Downloads [release] into [target], reporting the share done to [onProgress], and checks its
     * size and SHA-256 against the feed. Blocks; throws on any failure, leaving no [target].
     */
    fun download(release: Release, target: File, onProgress: (Float) -> Unit) {
        val part = File(target.path + ".part")
        target.parentFile.mkdirs()
        try {
            val response = client.send(HttpRequest.newBuilder(uri(release.url)).timeout(Duration.ofMinutes(10)).GET().build(), HttpResponse.BodyHandlers.ofInputStream())
            check(response.statusCode() == 200) { "the download answered HTTP ${response.statusCode()}" }
            val digest = MessageDigest.getInstance("SHA-256")
            var done = 0L
            response.body().use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        digest.update(buffer, 0, n)
                        done += n
                        onProgress(done.toFloat() / release.size)
                    }
                }
            }
            check(done == release.size) { "the download is $done bytes, not ${release.size}" }
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            check(sha.equals(release.sha256, ignoreCase = true)) { "the download's checksum doesn't match" }
            check(part.renameTo(target)) { "couldn't keep the download" }
        } finally {
            part.delete()
        }
    }
}
