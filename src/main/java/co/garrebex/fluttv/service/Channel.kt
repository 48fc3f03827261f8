/*
 * Carries a TV app's id, name and icon address, and copies them into a Community.TVApp for Dart.
 */
package co.garrebex.fluttv.service

import co.garrebex.fluttv.plugins.Community

/** An app installed on a TV. */
data class Channel(val id: String, val name: String, val iconURL: String = "") {
    fun toTVApp(): Community.TVApp = Community.TVApp().also {
        it.id = id
        it.name = name
        it.iconURL = iconURL
    }
}
