package dravoria.sdk.common

import android.content.Context

import dravoria.sdk.common.util.ApplicationForegroundCheckerUtil

class DravoriaSdkContextProvider {
    companion object {
        val instance = DravoriaSdkContextProvider()
    }

    // Property to hold the application context
    private lateinit var appContext: Context

    // Expose appContext as a read-only property for accessing the context
    val context: Context
        get() = appContext

    /**
     * Initializes the context provider with the given application context.
     *
     * @param context The application context to be stored.
     */
    fun init(context: Context) {
        // Call this before reading `context`. An earlier read throws
        // UninitializedPropertyAccessException because appContext is lateinit.
        appContext = context
        ApplicationForegroundCheckerUtil.instance.init()
    }
}
