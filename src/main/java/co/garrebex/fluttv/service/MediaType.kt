/*
 * Media kinds with their MIME type; VIDEO is MP4 video.
 */
package co.garrebex.fluttv.service

enum class MediaType(val type: String) {
    VIDEO("video/mp4"),
}
