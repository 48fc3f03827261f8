/*
 * Errors for a device not found, disconnected or unconnected, and failed playback.
 */
package co.garrebex.fluttv.error

class DeviceNotFoundException(message: String? = null) : Exception(message)

class DeviceDisconnectedException : Exception()

class ConnectFailedException : Exception()

class PlayMediaException : Exception()
