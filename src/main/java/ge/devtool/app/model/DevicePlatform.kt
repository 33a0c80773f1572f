/*
 * The two platforms a connected device can be: Android, iOS.
 */
package ge.devtool.app.model

enum class DevicePlatform { ANDROID, IOS }
