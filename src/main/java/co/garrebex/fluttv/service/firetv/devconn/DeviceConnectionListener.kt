/*
 * Callbacks that DeviceConnection makes from its background thread: key loading, connection
 * outcome, stream end and each chunk of shell output. Implementations cannot assume they run on
 * the main thread.
 */
package co.garrebex.fluttv.service.firetv.devconn

import com.tananaev.adblib.AdbCrypto

interface DeviceConnectionListener {
    fun loadAdbCrypto(connection: DeviceConnection?): AdbCrypto?
    fun notifyConnectionEstablished(connection: DeviceConnection?)
    fun notifyConnectionFailed(connection: DeviceConnection?, e: Exception?)
    fun notifyStreamClosed(connection: DeviceConnection?)
    fun notifyStreamFailed(connection: DeviceConnection?, e: Exception?)
    fun receivedData(connection: DeviceConnection?, buffer: ByteArray, offset: Int, length: Int)
}
