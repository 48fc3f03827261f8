package co.garrebex.fluttv.service

import com.connectsdk.device.ConnectableDevice

/** The simple class name of the device's first service, e.g. "DIALService"; "" with none. */
fun getServiceClass(device: ConnectableDevice): String =
    device.services.firstOrNull()?.javaClass?.simpleName ?: ""

fun ConnectableDevice.toDTODevice(): Device = Device(
    id ?: "",
    friendlyName ?: "",
    DeviceType.NONE,
    ipAddress ?: "",
    "8060",
    manufacturer ?: "",
    getServiceClass(this),
    modelNumber ?: "",
    modelName ?: "",
    toJSONObject(),
)
