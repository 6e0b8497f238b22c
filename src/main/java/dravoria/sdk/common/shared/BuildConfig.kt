/*
 * Compile-time constants holding this module's name, version and build time value.
 */
package dravoria.sdk.common.shared

internal object BuildConfig {
    const val NAME = "commons"
    const val VERSION = "0.0.76"
    const val BUILD_TIME = 1729781786455L
}
