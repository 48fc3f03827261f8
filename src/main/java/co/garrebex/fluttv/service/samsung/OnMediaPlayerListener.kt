package co.garrebex.fluttv.service.samsung

/** What the Samsung video player reports on. */
interface OnMediaPlayerListener {
    fun onStart()
    fun onPause()
    fun onCurrentPlayTime(currentTime: Int)
}
