// Stand-in for Connect SDK (the TV-control SDK, served by no registry here): only the members this project calls.
// A device is one service of a stand-in TV; connecting asks for pairing when the TV has a key.
package com.connectsdk.device;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import standin.StandInTv;

public class ConnectableDevice {
    private String id, friendlyName, ipAddress, manufacturer, modelName;
    private DeviceService service;
    private boolean connected, paired;
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();

    public ConnectableDevice() {
    }

    public ConnectableDevice(StandInTv tv, DeviceService service) {
        id = tv.name + ":" + service.getClass().getSimpleName();
        friendlyName = tv.name;
        ipAddress = StandInTv.ADDRESS;
        manufacturer = tv.manufacturer;
        modelName = tv.model;
        addService(service);
    }

    public ConnectableDevice(JSONObject json) {
        id = json.optString("id", null);
        friendlyName = json.optString("friendlyName", null);
        ipAddress = json.optString("ipAddress", null);
        manufacturer = json.optString("manufacturer", null);
        modelName = json.optString("modelName", null);
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id).put("friendlyName", friendlyName).put("ipAddress", ipAddress)
                    .put("manufacturer", manufacturer).put("modelName", modelName);
            if (service != null) json.put("services", service.toJSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String getId() { return id; }
    public String getFriendlyName() { return friendlyName; }
    public String getIpAddress() { return ipAddress; }
    public String getManufacturer() { return manufacturer; }
    public String getModelName() { return modelName; }
    /**
     * Always null in this stub, whereas Connect SDK's ConnectableDevice returns the model number
     * it was given.
     */
    public String getModelNumber() { return null; }

    public List<DeviceService> getServices() {
        return service == null ? Collections.emptyList() : Collections.singletonList(service);
    }

    /**
     * Holds a single service in this stub, so a second call replaces the first, unlike Connect
     * SDK's ConnectableDevice, which keeps one service for each service name.
     */
    public void addService(DeviceService service) {
        if (service == null) return;
        this.service = service;
        service.device = this;
        service.tv.offListeners.add(() -> {
            if (connected) {
                connected = false;
                for (ConnectableDeviceListener listener : listeners) listener.onDeviceDisconnected(this);
            }
        });
    }

    public List<ConnectableDeviceListener> getListeners() { return listeners; }
    public void addListener(ConnectableDeviceListener listener) { if (!listeners.contains(listener)) listeners.add(listener); }
    public void removeListener(ConnectableDeviceListener listener) { listeners.remove(listener); }

    public boolean isConnected() { return connected; }

    public void connect() {
        if (service == null || !service.tv.connectable) {
            if (service != null) service.tv.log("refused connection");
            for (ConnectableDeviceListener listener : listeners)
                listener.onConnectionFailed(this, new ServiceCommandError("connection refused"));
        } else if (service.tv.pairingKey != null && !paired) {
            service.tv.log("asks for pairing key");
            for (ConnectableDeviceListener listener : listeners)
                listener.onPairingRequired(this, service, DeviceService.PairingType.PIN_CODE);
        } else {
            paired(true);
        }
    }

    /** The TV's answer to a pairing key, or to a connection that needs none. */
    public void paired(boolean rightKey) {
        if (!rightKey) {
            for (ConnectableDeviceListener listener : listeners)
                listener.onConnectionFailed(this, new ServiceCommandError("wrong pairing key"));
            return;
        }
        paired = true;
        connected = true;
        service.tv.log("connected " + service.getClass().getSimpleName());
        for (ConnectableDeviceListener listener : listeners) listener.onDeviceReady(this);
    }

    public void disconnect() {
        if (service != null) service.tv.log("disconnected " + service.getClass().getSimpleName());
        connected = false;
        for (ConnectableDeviceListener listener : listeners) listener.onDeviceDisconnected(this);
    }

    public <T> T getCapability(Class<T> capability) {
        return service != null && service.tv.has(capability.getSimpleName()) ? capability.cast(service) : null;
    }

    public boolean hasCapability(String capability) {
        return service != null && service.tv.has(capability.split("\\.")[0]);
    }

    @Override
    public String toString() {
        return friendlyName + " (" + (service == null ? "no service" : service.getClass().getSimpleName()) + ")";
    }
}
