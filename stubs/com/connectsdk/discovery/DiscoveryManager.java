// Stand-in for Connect SDK (the TV-control SDK, served by no registry here): only the members this project calls.
// start() reports each service of each stand-in TV whose class is registered.
package com.connectsdk.discovery;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.*;
import standin.StandInTv;

public class DiscoveryManager {
    public enum PairingLevel { OFF, ON }

    private static DiscoveryManager instance;

    private PairingLevel pairingLevel = PairingLevel.OFF;
    private final Set<String> services = new LinkedHashSet<>();
    private final Map<String, ConnectableDevice> devices = new LinkedHashMap<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized void init(Context context) {
        instance = new DiscoveryManager();
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) throw new Error("Call DiscoveryManager.init(Context) first");
        return instance;
    }

    public PairingLevel getPairingLevel() { return pairingLevel; }
    public void setPairingLevel(PairingLevel pairingLevel) { this.pairingLevel = pairingLevel; }

    /**
     * The provider argument is ignored in this stub; Connect SDK also registers that discovery
     * provider for the service.
     */
    public void registerDeviceService(Class<? extends DeviceService> service, Class<? extends DiscoveryProvider> provider) {
        services.add(service.getSimpleName());
    }

    public void registerDefaultDeviceTypes() {
        for (Class<? extends DeviceService> service : List.of(RokuService.class, CastService.class, WebOSTVService.class,
                DLNAService.class, DIALService.class, FireTVService.class))
            services.add(service.getSimpleName());
    }

    public void addListener(DiscoveryManagerListener listener) { listeners.add(listener); }
    public void removeListener(DiscoveryManagerListener listener) { listeners.remove(listener); }

    public void start() {
        for (StandInTv tv : StandInTv.all()) {
            for (String name : tv.services) {
                if (!services.contains(name)) continue;
                ConnectableDevice device;
                synchronized (devices) {
                    device = devices.computeIfAbsent(tv.name + ":" + name, key -> {
                        DeviceService service = DeviceService.getService(new org.json.JSONObject(
                                Map.of("class", name, "tv", tv.name)));
                        return new ConnectableDevice(tv, service);
                    });
                }
                for (DiscoveryManagerListener listener : listeners) listener.onDeviceAdded(this, device);
            }
        }
    }

    /**
     * Empty in this stub, unlike Connect SDK, whose stop halts its discovery providers.
     */
    public void stop() {
    }
}
