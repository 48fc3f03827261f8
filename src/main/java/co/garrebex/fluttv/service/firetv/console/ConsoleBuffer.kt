package co.garrebex.fluttv.service.firetv.console

// SKELETON
class ConsoleBuffer(val capacity: Int) {
    fun append(buffer: ByteArray, offset: Int, length: Int) { }
    fun update(): MutableList<String>? = null
}
