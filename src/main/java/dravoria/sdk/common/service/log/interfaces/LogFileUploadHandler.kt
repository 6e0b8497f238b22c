/*
 * Suspending upload of the file at a path using storage credentials, returning a nullable string.
 */
package dravoria.sdk.common.service.log.interfaces

import dravoria.sdk.common.model.DravoriaSdkStorageCredentials

interface LogFileUploadHandler {
    suspend fun upload(path: String, credentials: DravoriaSdkStorageCredentials): String?
}
