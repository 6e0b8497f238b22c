/*
 * Log severity levels; ordinals rise in declaration order, VERBOSE zero through ERROR four.
 */
package dravoria.sdk.common.model

enum class DravoriaSdkLogSeverity {

    VERBOSE,

    DEBUG,

    INFO,

    WARNING,

    ERROR

}
