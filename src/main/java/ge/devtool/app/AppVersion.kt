package ge.devtool.app

/** The version this build shows in the top bar, the support mail and the update check. */
const val APP_VERSION = "1.0.0"
