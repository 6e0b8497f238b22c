/*
 * Declares one entry point for logging a tagged message, with severity defaulting to DEBUG.
 */
package dravoria.sdk.common.adapter.log

import dravoria.sdk.common.model.DravoriaSdkLogSeverity

interface LogAdapter {
    fun add(
        tag: String,
        msg: String,
        severity: DravoriaSdkLogSeverity = DravoriaSdkLogSeverity.DEBUG
    )
}
