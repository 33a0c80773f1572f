/*
 * Checks that the data folder follows the devtool.dataDir property, that cache size counts nested
 * files, and that a reset makes unopenable secrets openable.
 */
package ge.devtool.app.storage

import org.junit.Test
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StorageTest {
    @Test
    fun theDataFolderSettingMovesTheDataFolder() {
        AppPaths.initialize()
        assertEquals(File(System.getProperty("devtool.dataDir")).absoluteFile, AppPaths.dataDir)
        assertTrue(AppPaths.dataDir.isDirectory)
        File(AppPaths.cacheDir, "a/b").apply { parentFile.mkdirs(); writeBytes(ByteArray(10)) }
        File(AppPaths.cacheDir, "c").writeBytes(ByteArray(5))
        // 10 bytes in a/b plus 5 in c gives 15, so nested files count and the cache must start
        // empty.
        assertEquals(15, AppPaths.cacheSize())
    }

    @Test
    fun secretsThatTheKeyCannotOpenAreResetAside() {
        val data = File(AppPaths.dataDir, "secrets.enc")
        data.parentFile.mkdirs()
        data.writeBytes(ByteArray(40) { it.toByte() })
        File(AppPaths.dataDir, "secrets.key").writeBytes(ByteArray(32))
        // The secrets file's bytes don't open with this key, so opening must fail before the
        // reset.
        assertFalse(SecretStore.canOpen())
        assertTrue(SecretStore.resetAll())
        assertFalse(data.exists())
        assertTrue(SecretStore.canOpen())
    }
}
