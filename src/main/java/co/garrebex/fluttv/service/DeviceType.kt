/*
 * Platforms with their Community.Device.type text; unmatched text becomes NONE.
 */
package co.garrebex.fluttv.service

enum class DeviceType(val type: String) {
    ROKU("roku"),
    CHROMECAST("chromecast"),
    SAMSUNG("samsung"),
    LG("lg"),
    VIZIO("vizio"),
    FIRETV("firetv"),
    NONE("none"),
}
