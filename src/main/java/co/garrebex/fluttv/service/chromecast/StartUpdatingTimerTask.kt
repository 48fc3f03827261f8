/*
 * On each timer tick, requests the playback position when media control and a connected device
 * exist and the device has position capability. StartUpdatingPositionListener forwards the answer.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import java.util.TimerTask

internal class StartUpdatingTimerTask(val repository: ChromeCastRepository) : TimerTask() {

    override fun run() {
        Log.d("LG", "Updating information")
        if (repository.deviceMediaControl != null && repository.connectedDevice != null) {
            if (repository.connectedDevice!!.hasCapability("MediaControl.Position")) {
                repository.deviceMediaControl?.getPosition(
                    StartUpdatingPositionListener(this)
                )
            }
        }
    }
}
