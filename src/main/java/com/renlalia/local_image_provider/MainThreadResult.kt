/*
 * Wraps a Flutter MethodChannel result so that success, error and notImplemented are each posted
 * to a main-thread Handler. Background work can then reply without calling the channel result off
 * the main thread.
 */
package com.renlalia.local_image_provider

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.MethodChannel

internal class MainThreadResult(val result: MethodChannel.Result) : MethodChannel.Result {
        /**
         * The Handler is bound to the main looper when it is built, so the wrapper can be created
         * on any thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        override fun success(value: Any?) {
            handler.post { result.success(value) }
        }

        override fun error(code: String?, message: String?, details: Any?) {
            handler.post { result.error(code, message, details) }
        }

        override fun notImplemented() {
            handler.post { result.notImplemented() }
        }
    }
