/*
 * Checks what the project-scoped state holders read from a project's .devscenario folder, how they
 * follow later edits to those files, and that a project whose folder has gone is refused and not
 * made again. Before each test the app's projects.json is deleted. Holders opened for a named
 * project are stopped when the test ends.
 */
package app.ui.plugins

import ge.devtool.app.storage.AppPaths
import java.io.File
import java.nio.file.Files
import org.junit.Before
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class ProjectSessionTest {
    private val parent = Files.createTempDirectory("session").toFile()
    /**
     * Built lazily, so it is first created inside a test, after noProjectsYet has deleted
     * projects.json.
     */
    private val repo by lazy { ProjectRepository { _, _ -> } }

    @Before
    fun noProjectsYet() {
        File(AppPaths.dataDir, "projects.json").delete()
    }

    @Test
    fun theProfilesComeFromTheProjectAndFollowItsFiles() {
        repo.createProject("Profiled", parent)
        val settings = File(parent, "Profiled/.devscenario").apply { mkdirs() }
        File(settings, "params.json").writeText("""{"profiles":[{"name":"Staging","values":{"host":"staging"}},{"name":"Live","values":{"host":"live"}}],"selected":"Live"}""")
        File(settings, "apps.json").writeText("""{"apps":[{"name":"Shop","androidPackageId":"com.shop"}]}""")
        val params = PanelState("Profiled")
        val apps = AppProfiles("Profiled")
        val texts = ScreenTheme("Profiled")
        try {
            assertEquals(listOf("Staging", "Live"), params.reports.value.map { it.name })
            // values() follows the selected profile, Live, not the first one in the list.
            assertEquals(mapOf("host" to "live"), params.values().value)
            assertEquals("com.shop", apps.profile.value?.androidPackageId)
            assertEquals(File(parent, "Profiled").absolutePath, apps.path())
            assertEquals(SummaryState(), texts.summary.value)

            File(settings, "translations.json").writeText("""{"language":"de","strings":{"hello":"Hallo"}}""")
            // The new params.json has only Staging and no selected entry, and the mode is expected
            // to become Staging.
            File(settings, "params.json").writeText("""{"profiles":[{"name":"Staging","values":{"host":"staging"}}]}""")
            val deadline = System.currentTimeMillis() + 20_000
            // The holders pick up file changes asynchronously, so the test polls every 50 ms for
            // up to 20 seconds before it asserts.
            while (System.currentTimeMillis() < deadline && (texts.summary.value.language != "de" || params.mode != "Staging")) Thread.sleep(50)
            assertEquals(mapOf("hello" to "Hallo"), texts.summary.value.summary())
            assertEquals("Staging", params.mode)
        } finally {
            params.stop(); apps.stop(); texts.stop()
        }
    }

    @Test
    fun aProjectWithoutProfilesStillHasADefaultParameterProfile() {
        repo.createProject("Bare", parent)
        val params = PanelState("Bare")
        assertEquals(listOf("Default"), params.reports.value.map { it.name })
        params.stop()
        // With no project, the list of app profiles is empty.
        assertEquals(emptyList(), AppProfiles(null).appProfiles().value)
    }

    @Test
    fun aProjectWhoseFolderIsGoneDoesNotOpenAndIsNotMadeAgain() {
        repo.createProject("Gone", parent)
        val folder = File(parent, "Gone")
        folder.deleteRecursively()
        val profiles = AppProfiles("Gone")
        profiles.stop()
        val storage = ProjectStorages.forProject("Gone")
        // Opening a store on the missing folder must fail with this message, and the final check
        // shows the folder is not created as a side effect.
        val failure = runCatching { openTestStore(storage.dirs()) }.exceptionOrNull()
        assertEquals("The project folder ${folder.path} is not there any more.", failure?.message)
        assertFalse(folder.exists())
    }
}
