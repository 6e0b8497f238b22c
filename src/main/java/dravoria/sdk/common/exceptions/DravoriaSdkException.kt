package dravoria.sdk.common.exceptions

/**
 * Internal base; unlike DravoriaSdkCommonException it holds only a message, no type.
 */
internal open class DravoriaSdkException(message: String = "Unknown error") : Exception(message)
