/*
 * All network work happens on a background thread started by startConnect. It opens the socket and
 * ADB link, opens a shell stream, then starts a writer thread that drains the command queue while
 * the first thread reads output until the stream ends. Commands queued before the shell opens wait
 * in the queue. close marks the connection closed, interrupts the writer and closes the stream and
 * link; it may run more than once.
 */
package co.garrebex.fluttv.service.firetv.devconn

import android.util.Log
import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbStream
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue

/** An ADB shell on host:port: queued commands are written in order, its output goes to the listener. */
class DeviceConnection(private val listener: DeviceConnectionListener, val host: String, private val port: Int) {
    private val commands = LinkedBlockingQueue<String>()
    private var adb: AdbConnection? = null
    private var shell: AdbStream? = null
    private var writer: Thread? = null

    @Volatile
    var isClosed = false
        private set

    fun startConnect() {
        Thread {
            try {
                // The listener supplies the key pair; creating the socket blocks until it connects
                // or fails.
                adb = AdbConnection.create(Socket(host, port), listener.loadAdbCrypto(this))
                adb!!.connect()
                shell = adb!!.open("shell:")
            } catch (e: Exception) {
                Log.e("DeviceConnection", "connect $host:$port failed: $e")
                // A connection closed on purpose while connecting has not failed.
                if (!isClosed) listener.notifyConnectionFailed(this, e)
                close()
                return@Thread
            }
            listener.notifyConnectionEstablished(this)
            writer = Thread {
                try {
                    // take() blocks until a command arrives; the interrupt from close ends the
                    // loop through the exception.
                    while (true) shell!!.write(commands.take().toByteArray())
                } catch (e: Exception) {
                }
            }.apply { start() }
            try {
                while (true) shell!!.read().let { listener.receivedData(this, it, 0, it.size) }
            } catch (e: Exception) {
                // A stream that reports itself closed counts as closed; any other read failure is
                // reported as a failure with its exception.
                if (shell!!.isClosed) listener.notifyStreamClosed(this) else listener.notifyStreamFailed(this, e)
            }
            close()
        }.start()
    }

    fun queueCommand(command: String) {
        commands.add(command)
    }

    fun close() {
        isClosed = true
        writer?.interrupt()
        try {
            shell?.close()
            adb?.close()
        } catch (e: Exception) {
        }
    }
}
