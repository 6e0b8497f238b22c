@file:JvmName("DravoriaSdkCommonKt")

package dravoria.sdk.common

import dravoria.sdk.common.di.DravoriaSdkContainer
import dravoria.sdk.common.model.DravoriaSdkConfiguration
import dravoria.sdk.common.service.auth.AuthService
import dravoria.sdk.common.service.connectivity.ConnectivityService
import dravoria.sdk.common.service.http.HttpService
import dravoria.sdk.common.service.ip.IpService
import dravoria.sdk.common.service.local_storage.LocalStorageService
import dravoria.sdk.common.service.log.LogService

/**
 * Interface for the DravoriaSdkCommon module.
 *
 * This module provides common functionalities such as authentication, local storage,
 * logging, HTTP communication, and configuration.
 */
interface DravoriaSdkCommon {

    /**
     * Service for handling authentication with the DravoriaSdk.
     */
    val auth: AuthService

    /**
     * Service for managing local storage.
     */
    val localStorage: LocalStorageService

    /**
     * Service for logging events and errors.
     */
    val log: LogService

    /**
     * Service for making HTTP requests.
     */
    val http: HttpService

    /**
     * Service for checking connectivity.
     */
    val connectivity: ConnectivityService

    /**
     * Service for getting the client IP.
     */
    val ip: IpService

    /**
     * SDK configuration settings.
     */
    val configuration: DravoriaSdkConfiguration

    /**
     * Version of the SDK.
     */
    val version: String
}

/**
 * DravoriaSdkCommon instance.
 */
val sdk_common: DravoriaSdkCommon = DravoriaSdkCommonImpl(
    di = DravoriaSdkContainer.di
)
