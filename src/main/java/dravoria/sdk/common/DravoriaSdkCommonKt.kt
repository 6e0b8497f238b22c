@file:JvmName("DravoriaSdkCommonKt")

package dravoria.sdk.common

import dravoria.sdk.common.di.DravoriaSdkContainer

/**
 * DravoriaSdkCommon instance.
 */
val sdk_common: DravoriaSdkCommon = DravoriaSdkCommonImpl(
    di = DravoriaSdkContainer.di
)
