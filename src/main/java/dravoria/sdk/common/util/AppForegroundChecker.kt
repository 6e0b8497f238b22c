/*
 * Counts the activities that are currently resumed and reports app-level transitions to an
 * AppForegroundListener. onForeground fires when the count goes from 0 to 1, and onBackground
 * fires when a pause brings it back to 0. Only the resume and pause callbacks affect the count;
 * the others do nothing.
 */
package dravoria.sdk.common.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import dravoria.sdk.common.interfaces.AppForegroundListener

internal class AppForegroundChecker(private val listener: AppForegroundListener) :
    Application.ActivityLifecycleCallbacks {
    private var activityCount = 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        if (activityCount == 0) {
            listener.onForeground()
        }
        activityCount++
    }

    override fun onActivityPaused(activity: Activity) {
        activityCount--
        if (activityCount == 0) {
            listener.onBackground()
        }
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
