package co.garrebex.fluttv.service.firetv.console

/** What an ADB shell printed, at most capacity characters: the oldest ones give way. */
class ConsoleBuffer(private val capacity: Int) {
    private val text = StringBuilder()

    fun append(buffer: ByteArray, offset: Int, length: Int) {
        text.append(String(buffer, offset, length))
        if (text.length > capacity) text.delete(0, text.length - capacity)
    }

    fun update(): MutableList<String> = text.lines().toMutableList()
}
