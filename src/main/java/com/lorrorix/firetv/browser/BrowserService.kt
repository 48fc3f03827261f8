/*
 * Declares a video-info lookup with one shared instance, which getInstance creates on first call
 * as a BrowserHandler.
 */
package com.lorrorix.firetv.browser

import com.yausername.youtubedl_android.mapper.VideoInfo

abstract class BrowserService {

    abstract fun getVideoInfo(videoUrl: String): VideoInfo?

    companion object {

        private var instance: BrowserService? = null

        fun getInstance(): BrowserService {
            if (instance == null) {
                instance = BrowserHandler()
            }
            return instance!!
        }
    }
}
