/*
 * Holds the device's public IP and its update time as state flows, seeded from the repository and
 * written back to it after each successful fetch. start marks the service running, sets
 * nextUpdateAt one interval ahead and starts a repeating timer. Both the timer callback and start
 * itself call fetch only while the app is in the foreground. fetch does nothing when IP fetching
 * is disabled, and the isFetching flag lets only one fetch run at a time.
 */
package dravoria.sdk.common.service.ip

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import dravoria.sdk.common.model.DravoriaSdkConfiguration
import dravoria.sdk.common.repository.ip.IpRepository
import dravoria.sdk.common.usecases.ip.FetchIpUseCase
import dravoria.sdk.common.util.ApplicationForegroundCheckerUtil
import dravoria.sdk.common.util.TimerUtil

internal class IpServiceImpl(
    private val ipRepository: IpRepository,
    private val fetchIpUseCase: FetchIpUseCase,
    private val configuration: DravoriaSdkConfiguration,
) : IpService {
    init {
        println("IpServiceImpl created")
    }

    private val url = "https://httpbin.org/ip"

    override var isFetching = MutableStateFlow(false)
    override var isStarted = MutableStateFlow(false)
    override val nextUpdateAt = MutableStateFlow<Long?>(null)
    private var timer: TimerUtil = TimerUtil()
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Seeded from the repository so the last known IP is visible before the first fetch finishes.
     */
    override val ip = MutableStateFlow(ipRepository.ip)
    override val lastUpdated = MutableStateFlow(ipRepository.lastUpdated)

    /**
     * Added to epoch milliseconds below, so it is in milliseconds; read anew on each access.
     */
    private val interval get() = configuration.ip.interval

    private fun debugLog(message: String) {
        if (configuration.debug) {
            println("[ip-service] $message")
        }
    }

    /**
     * Start service
     */
    override fun start() {
        // A second start returns here, so it never starts a second timer.
        if (isStarted.value) {
            debugLog("⚠️ Service already started")
            return
        }

        debugLog("ℹ️ Service started")

        isStarted.value = true

        // Start the timer with callback executed after each iteration
        timer.stop()
        // Started at 1,000,000 ms with an interval of 60,000 gives 1,060,000.
        nextUpdateAt.value = Clock.System.now().toEpochMilliseconds() + interval
        timer.start(interval) {
            // Recomputed on each callback so the value keeps moving one interval ahead.
            nextUpdateAt.value = Clock.System.now().toEpochMilliseconds() + interval
            GlobalScope.launch {
                // In the background only the fetch is skipped; the timer keeps running.
                if (ApplicationForegroundCheckerUtil.instance.foreground) {
                    fetch()
                }
            }
        }

        // Execute fetch
        GlobalScope.launch {
            if (ApplicationForegroundCheckerUtil.instance.foreground) {
                fetch()
            }
        }
    }

    /**
     * Stop service
     */
    override fun stop() {
        debugLog("ℹ️ Service stopped")
        isStarted.value = false
        nextUpdateAt.value = null
        timer.stop()
    }

    /**
     * Execute ip fetch
     */
    override fun fetch() {
        // Returns before touching isFetching, so the flag stays false.
        if (!configuration.ip.enabled) {
            return
        }

        // If already fetching, ignore. Checked and set in one step before launching, so a call
        // that arrives before the coroutine runs, or at the same moment, sees the flag and returns.
        if (!isFetching.compareAndSet(false, true)) {
            return
        }

        scope.launch {
            try {
                val result = fetchIpUseCase.invoke(url)
                // A null result leaves the previous IP and timestamp as they were.
                if (result != null) {
                    ipRepository.ip = result.origin
                    ipRepository.lastUpdated = result.epoch
                    ip.value = result.origin
                    lastUpdated.value = result.epoch
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            } finally {
                // Cleared on success, null result or exception alike; otherwise every later fetch
                // would stop at the compareAndSet.
                isFetching.value = false
            }
        }
    }
}
