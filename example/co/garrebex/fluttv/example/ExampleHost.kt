package co.garrebex.fluttv.example

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import standin.AdbDaemon
import standin.RokuEcp
import standin.StandInTv

import kotlin.system.exitProcess

/**
 * The example host: under Robolectric (which starts the app from its manifest) it attaches
 * FluttvPlugin, then reads Dart's calls from standard input, one a line, `<method> <JSON
 * argument>`, sends each on its Pigeon channel and prints every reply and every message the
 * plugin sends to Dart. The stand-in TVs come from the JSON file given as the first argument.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val dart = DartSide()
        dart.run(500)
        for (line in generateSequence(::readLine)) {
            if (line.isBlank() || line.startsWith("#")) continue
            if (line.startsWith("onActivityResult")) {
                // The host activity's part: the screen-capture result goes to the plugin.
                dart.plugin.onActivityResult(co.garrebex.fluttv.FluttvPlugin.SCREEN_RECORD_REQUEST_CODE, -1, android.content.Intent())
            } else {
                dart.call(line)
            }
            dart.run(LINE_MILLIS)
        }
        dart.run(3000)
    }

    companion object {
        private const val LINE_MILLIS = 700L

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("tvs", args[0])
            val tvs = StandInTv.load()
            tvs.firstOrNull { "FireTVService" in it.services }?.let { AdbDaemon.start(it) }
            tvs.firstOrNull { "RokuService" in it.services }?.let { RokuEcp.start(it) }
            val result = JUnitCore().run(ExampleHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
