/*
 * Process-wide holder of a foreground flag that an AppForegroundChecker updates once init has
 * registered it on the Application. Repeated init calls return early.
 */
package dravoria.sdk.common.util

import android.app.Application
import dravoria.sdk.common.DravoriaSdkContextProvider
import dravoria.sdk.common.interfaces.AppForegroundListener

internal class ApplicationForegroundCheckerUtil private constructor() {
    private var isInit = false
    /**
     * Starts as true, so foreground reports true until the first pause brings the resumed count to
     * zero.
     */
    private var appInForeground = true

    val foreground get() = appInForeground

    internal fun init() {
        if (isInit) {
            return
        }
        val appForegroundChecker = AppForegroundChecker(object : AppForegroundListener {
            override fun onForeground() {
                appInForeground = true
            }

            override fun onBackground() {
                appInForeground = false
            }
        })
        val context = DravoriaSdkContextProvider.instance.context.applicationContext
        // A non-Application context registers nothing, but isInit is still set, so the flag stays
        // true.
        if (context is Application) {
            context.registerActivityLifecycleCallbacks(appForegroundChecker)
        }
        isInit = true
    }

    companion object {
        val instance = ApplicationForegroundCheckerUtil()
    }
}
