/*
 * Shared instance whose uuid property returns a new random UUID string on every read.
 */
package dravoria.sdk.common.util

import java.util.UUID

class UuidUtil private constructor() {

    companion object {
        val instance: UuidUtil = UuidUtil()
    }

    val uuid: String get() = UUID.randomUUID().toString()
}
