/*
 * Checks the plugin's method channel from the Dart side under Robolectric. A discover call with a
 * type filter is answered with a null result, and the TV list's matching device arrives later as
 * notifyDeviceFound. A discover with no arguments is answered with a DeviceNotFoundException
 * error.
 */
package co.garrebex.fluttv

import com.lorrorix.firetv.Application

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FluttvPluginTest {
    @Test
    fun appStartsAndACallOnItsChannelComesBackAsNotify() {
        assertTrue(RuntimeEnvironment.getApplication() is Application)
        val dart = attachWithTvs()
        val reply = dart.call("discover", mapOf("type" to "samsung", "services" to emptyMap<String, String>()))
        dart.run(300)
        assertEquals(mapOf("result" to null), reply)
        val found = dart.messages("notifyDeviceFound").single()!!
        assertEquals("Lounge Samsung", found["name"])
        assertEquals("samsung", found["type"])
    }

    @Test
    fun discoverWithoutFilterAnswersDiscoversError() {
        val dart = attachWithTvs()
        val error = dart.call("discover", null)!!["error"] as Map<*, *>
        assertEquals("DeviceNotFoundException", error["code"])
        // received holds every message sent to Dart, so this shows the failed discover also sends
        // no notification at all.
        assertTrue(dart.received.isEmpty())
    }
}
