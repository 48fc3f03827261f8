package co.garrebex.fluttv.service.firetv.debound

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Runs a task after the delay unless a newer one for its key replaces it; all instances share the tasks. */
class Debouncer {
    fun debounce(key: Any, runnable: () -> Unit, delay: Long, unit: TimeUnit) {
        pending.put(key, scheduler.schedule(Runnable(runnable), delay, unit))?.cancel(false)
    }

    companion object {
        private val scheduler = Executors.newSingleThreadScheduledExecutor()
        private val pending = ConcurrentHashMap<Any, ScheduledFuture<*>>()
    }
}
