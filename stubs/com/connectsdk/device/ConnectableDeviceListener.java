// Stand-in for Connect SDK (the TV-control SDK, served by no registry here): only the members this project calls.
package com.connectsdk.device;

import java.util.List;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;

public interface ConnectableDeviceListener {
    void onDeviceReady(ConnectableDevice device);
    void onDeviceDisconnected(ConnectableDevice device);
    void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType);
    void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed);
    void onConnectionFailed(ConnectableDevice device, ServiceCommandError error);
}
