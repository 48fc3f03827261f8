/*
 * Looks up metadata for a video URL through youtubedl and returns it only when the resolved file
 * is mp4. Library errors and interrupts are logged and give null. A non-mp4 result also gives
 * null.
 */
package com.lorrorix.firetv.browser

import android.util.Log

import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLException
import com.yausername.youtubedl_android.YoutubeDLRequest
import com.yausername.youtubedl_android.mapper.VideoInfo

class BrowserHandler: BrowserService() {

    override fun getVideoInfo(videoUrl: String): VideoInfo? {

        var info: VideoInfo? = null

        try {
            val request = YoutubeDLRequest(videoUrl)
            // "-f best" selects one format, so ext and url describe that single file.
            request.addOption("-f", "best")
            Log.e("AAAAAA",videoUrl)
            info = YoutubeDL.getInstance().getInfo(request)

        } catch (e: YoutubeDLException) {
            Log.e("AAAAAAYoutubeDLException",e.message.toString())
            e.printStackTrace()
        } catch (e: InterruptedException) {
            Log.e("AAAAAAInterruptedException",e.message.toString())
            e.printStackTrace()
        }

        Log.e("AAAAAAInterruptedException", info?.url.toString())

        // A webm result, for example, returns null, just as a failed lookup does.
        if (info != null) {
            if (info.ext == "mp4") return info
        }

        return null
    }
}
