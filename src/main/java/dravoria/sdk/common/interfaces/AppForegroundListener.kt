/*
 * Internal callback pair that implementers use to react to foreground and background changes.
 */
package dravoria.sdk.common.interfaces

internal interface AppForegroundListener {
    fun onForeground()
    fun onBackground()
}
