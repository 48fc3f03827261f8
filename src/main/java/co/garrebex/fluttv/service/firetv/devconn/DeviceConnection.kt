package co.garrebex.fluttv.service.firetv.devconn

// SKELETON
class DeviceConnection(val listener: DeviceConnectionListener, val host: String, val port: Int) {
    var isClosed = false
    fun startConnect() { }
    fun queueCommand(command: String) { }
    fun close() { }
}
