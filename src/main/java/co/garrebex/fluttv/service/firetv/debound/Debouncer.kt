package co.garrebex.fluttv.service.firetv.debound

import java.util.concurrent.TimeUnit

// SKELETON
class Debouncer {
    fun debounce(key: Any, runnable: () -> Unit, delay: Long, unit: TimeUnit) { }
}
