/*
 * Shared instance that exposes the device model, brand, OS release and a fixed platform label,
 * each read from Build on every access.
 */
package dravoria.sdk.common.util

import android.os.Build

class DravoriaSdkDeviceUtil private constructor() {

    companion object {
        val instance: DravoriaSdkDeviceUtil = DravoriaSdkDeviceUtil()
    }

    val model: String get() = Build.MODEL
    val brand: String get() = Build.BRAND
    val platform get() = "Android"
    val osVersion: String get() = Build.VERSION.RELEASE
}
