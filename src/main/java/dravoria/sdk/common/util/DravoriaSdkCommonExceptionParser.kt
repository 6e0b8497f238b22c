package dravoria.sdk.common.util

/**
 * Empty holder; the mapping lives in its parse extension function.
 */
class DravoriaSdkCommonExceptionParser
