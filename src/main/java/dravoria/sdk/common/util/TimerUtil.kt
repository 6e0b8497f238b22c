package dravoria.sdk.common.util

import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class TimerUtil {

    //region Variables

    private val _isRunning = MutableStateFlow(false)
    private var countDownTimer: Timer? = null

    //endregion Variables

    //region Props

    val isRunning: StateFlow<Boolean> get() = _isRunning

    //endregion Props

    //region Methods

    fun start(interval: Long, callback: () -> Unit) {
        // Cancels any previous timer so only one schedule runs at a time.
        stop()

        val countDownTimer = Timer()
        _isRunning.value = true

        // Fires first after one interval, when the callers' nextRunAt and nextUpdateAt say, then
        // every interval milliseconds on the timer's own thread. The interval must be positive.
        countDownTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                callback()
            }
        }, interval, interval)

        this.countDownTimer = countDownTimer
    }

    fun stop() {
        _isRunning.value = false
        countDownTimer?.cancel()
        countDownTimer = null
    }

    //endregion Methods

}
