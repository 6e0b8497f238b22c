/*
 * Turns each tagged message into a log record marked with the COMMON module and hands it to the
 * log service. Callers never build records themselves.
 */
package dravoria.sdk.common.adapter.log

import dravoria.sdk.common.model.DravoriaSdkLog
import dravoria.sdk.common.model.DravoriaSdkLogModule
import dravoria.sdk.common.model.DravoriaSdkLogSeverity
import dravoria.sdk.common.service.log.LogService

class LogAdapterImpl(
    private val logService: LogService
): LogAdapter {
    /**
     * When a caller omits severity, the DEBUG default declared on the interface applies.
     */
    override fun add(tag: String, msg: String, severity: DravoriaSdkLogSeverity) {
        logService.add(
            DravoriaSdkLog(
                tag = tag,
                message = msg,
                module = DravoriaSdkLogModule.COMMON,
                severity = severity
            )
        )
    }
}
