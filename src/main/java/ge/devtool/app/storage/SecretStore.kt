package ge.devtool.app.storage

import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Secrets encrypted with AES-GCM in `secrets.enc` in the data folder; the key sits beside it in
 * `secrets.key`, since this machine has no OS key store to hold it.
 */
object SecretStore {
    private const val IV_BYTES = 12
    private val dataFile: File get() = File(AppPaths.dataDir, "secrets.enc")
    private val keyFile: File get() = File(AppPaths.dataDir, "secrets.key")

    /** Where the master key is kept, as the settings page names it. */
    fun backend(): String = "file"

    fun keyStoreName(): String = "key file ${keyFile.path}"

    /** True when the store can be read: there is nothing stored yet, or its key opens it. */
    fun canOpen(): Boolean {
        if (!dataFile.exists()) return true
        return runCatching { decrypt(dataFile.readBytes(), keyFile.readBytes()) }.isSuccess
    }

    /** Moves the secrets file and its key aside, so the store starts empty; false if one stayed. */
    fun resetAll(): Boolean {
        val suffix = ".reset-${System.currentTimeMillis()}"
        return listOf(dataFile, keyFile).filter { it.exists() }
            .map { it.renameTo(File(it.path + suffix)) }
            .all { it }
    }

    /** The secret kept under [name]; null when there is none or the store can't be opened. */
    fun get(name: String): String? = runCatching { read()[name] }.getOrNull()

    /** Keeps [value] under [name], making the key on first use; throws when the store can't be opened. */
    @Synchronized
    fun put(name: String, value: String) {
        val secrets = read() + (name to value)
        val key = if (keyFile.isFile) keyFile.readBytes() else ByteArray(32).also {
            SecureRandom().nextBytes(it)
            keyFile.parentFile.mkdirs()
            keyFile.writeBytes(it)
        }
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        dataFile.writeBytes(iv + cipher.doFinal(Json.encodeToString(secrets).toByteArray()))
    }

    private fun read(): Map<String, String> =
        if (!dataFile.exists()) emptyMap() else Json.decodeFromString(decrypt(dataFile.readBytes(), keyFile.readBytes()).decodeToString())

    private fun decrypt(data: ByteArray, key: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data, 0, IV_BYTES))
        return cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES)
    }
}
