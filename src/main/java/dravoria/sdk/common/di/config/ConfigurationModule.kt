/*
 * Supplies the SDK's single configuration object through a named Kodein module. The object is
 * created eagerly when the container is built, and it bundles the IP, log and token timing
 * settings.
 */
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
        bind<DravoriaSdkConfiguration>() with eagerSingleton {
            // 5 * 60 * 1_000 gives 300,000 ms, which is five minutes between IP runs.
            val ipConfig = DravoriaSdkIpConfiguration(
                interval = 5 * 60 * 1_000L,
                enabled = true
            )

            // The send interval is also 300,000 ms, and 500 * 1_024 = 512,000 bytes for
            // bufferFileSize.
            val logConfig = DravoriaSdkLogConfiguration(
                syncInterval = 5 * 60 * 1_000L,
                syncDelayInterval = 0L,
                printEnabled = true,
                appendToFileEnabled = true,
                severity = DravoriaSdkLogSeverity.VERBOSE,
                bufferFileSize = 500 * 1_024L,
                maxRetryCount = 3,
                minFreeSpace = 0L,
            )

            // tokenExtraSec is in seconds (7 * 24 * 60 * 60 = 604,800, one week) because the
            // expiry check adds it to epoch seconds. authValidPeriod is in milliseconds (24 * 60 *
            // 60 * 1_000 = 86,400,000, one day). Changing either value needs its own unit kept.
            DravoriaSdkConfiguration(
                debug = false,
                tokenExtraSec = 7 * 24 * 60 * 60,
                authValidPeriod = 24 * 60 * 60 * 1_000L,
                ip = ipConfig,
                log = logConfig
            )
        }
    }
}
