/*
 * Carries an HTTP reply's status code, body text and success flag.
 */
package dravoria.sdk.common.model

/**
 * isSuccess is stored as passed in, never derived from code.
 */
data class DravoriaSdkHttpResponse(
    val code: Int,
    val body: String,
    val isSuccess: Boolean
)
