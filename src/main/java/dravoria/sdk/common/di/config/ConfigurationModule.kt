package dravoria.sdk.common.di.config

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.eagerSingleton
import dravoria.sdk.common.model.DravoriaSdkConfiguration
import dravoria.sdk.common.model.DravoriaSdkIpConfiguration
import dravoria.sdk.common.model.DravoriaSdkLogConfiguration
import dravoria.sdk.common.model.DravoriaSdkLogSeverity

internal object ConfigurationModule {
    private const val NAME = "Configuration"

    val module = DI.Module(NAME) {
        // Eager, so this is built when the container is created, not on first lookup.
        bind<DravoriaSdkConfiguration>() with eagerSingleton {
            // 5 * 60 * 1_000 = 300,000 ms, which is five minutes.
            val ipConfig = DravoriaSdkIpConfiguration(
                invalidateInMillis = 5 * 60 * 1_000L,
                ipEnabled = true
            )

            // The send interval is also 300,000 ms, and 500 * 1_024 = 512,000 bytes for
            // logMaxSizeBytes.
            val logConfig = DravoriaSdkLogConfiguration(
                sendInMillis = 5 * 60 * 1_000L,
                sendMaxLogs = 20 * 1_000L,
                enable = true,
                sendAsLogcat = true,
                severity = DravoriaSdkLogSeverity.VERBOSE,
                logMaxSizeBytes = 500 * 1_024L,
                fileLogLimitIndex = 5,
                httpRequestMaxSizeBytes = 100 * 1024 * 1024, // 100MB
            )

            DravoriaSdkConfiguration(
                syncProgressAsJson = true,
                syncIntervalSec = 10,
                tokenExtraSec = 7 * 24 * 60 * 60 * 1_000,
                ipConfiguration = ipConfig,
                logConfiguration = logConfig
            )
        }
    }
}
