/*
 * ConnectSdkTv.postCommand sends each key except KEY_MENU and NONE to a Connect SDK control; those
 * two do nothing.
 */
package co.garrebex.fluttv.service

/** A remote key, as Community.Command.command names it. */
enum class Command(val cmd: String) {
    PLAY_PAUSE("play_pause"),
    HOME("home"),
    LEFT("left"),
    RIGHT("right"),
    UP("up"),
    DOWN("down"),
    ENTER("enter"),
    BACK("back"),
    KEY_MENU("key_menu"),
    SEEK_BACKWARD("seek_backward"),
    SEEK_FORWARD("seek_forward"),
    DELETE("delete"),
    NONE("none"),
}
