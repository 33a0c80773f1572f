package ge.devtool.app.model

/** The app under test, as a project profile names it on each platform. */
data class AppProfile(val name: String, val androidPackageId: String? = null, val iosAppId: String? = null)
