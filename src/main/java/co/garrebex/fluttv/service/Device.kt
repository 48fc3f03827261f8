package co.garrebex.fluttv.service

import co.garrebex.fluttv.plugins.Community

import org.json.JSONObject

/**
 * A TV as the repositories see it. Community.Device is its form on the Pigeon channels, with
 * the type as DeviceType.type and marshalled as JSON text.
 */
data class Device(
    val id: String,
    val name: String,
    val deviceType: DeviceType,
    val address: String,
    val port: String,
    val manufacturer: String,
    val service_type: String = "",
    val model_number: String = "",
    val model_name: String = "",
    val marshalled: JSONObject?,
) {
    constructor(arg: Community.Device) : this(
        arg.id ?: "",
        arg.name ?: "",
        DeviceType.values().find { it.type == arg.type } ?: DeviceType.NONE,
        arg.address ?: "",
        arg.port ?: "",
        arg.manufacturer ?: "",
        arg.serviceType ?: "",
        arg.modelNumber ?: "",
        arg.modelName ?: "",
        arg.marshalled?.let { JSONObject(it) },
    )

    fun toCommunityDevice(): Community.Device = Community.Device().also {
        it.id = id
        it.name = name
        it.type = deviceType.type
        it.address = address
        it.port = port
        it.manufacturer = manufacturer
        it.serviceType = service_type
        it.modelNumber = model_number
        it.modelName = model_name
        it.marshalled = marshalled?.toString()
    }
}
