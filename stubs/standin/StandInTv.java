// Stand-in, not a real device: the TVs "on the network", read from the JSON file that the
// system property "tvs" names. Every TV is at 127.0.0.1 and logs each command that reaches it.
package standin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInTv {
    public static final String ADDRESS = "127.0.0.1";

    private static List<StandInTv> tvs;

    public final String name;
    public final String manufacturer;
    public final String model;
    /** The ConnectSDK service class names it answers as, e.g. "RokuService". */
    public final List<String> services = new ArrayList<>();
    /** The capability interface names it has, e.g. "KeyControl". */
    public final List<String> capabilities = new ArrayList<>();
    /** Its apps, each {"id": ..., "name": ...}. */
    public final List<JSONObject> apps = new ArrayList<>();
    /** The key it shows when it asks to be paired, or null when it needs none. */
    public final String pairingKey;
    /** False for a TV that refuses every connection. */
    public final boolean connectable;
    /** Length in milliseconds of any media played on it. */
    public final long mediaLength;
    public final List<String> log = new CopyOnWriteArrayList<>();
    /** Told when the TV goes off the network. */
    public final List<Runnable> offListeners = new CopyOnWriteArrayList<>();

    StandInTv(JSONObject json) throws org.json.JSONException {
        name = json.getString("name");
        manufacturer = json.optString("manufacturer", null);
        model = json.optString("model", "");
        JSONArray array = json.optJSONArray("services");
        for (int i = 0; array != null && i < array.length(); i++) services.add(array.getString(i));
        array = json.optJSONArray("capabilities");
        for (int i = 0; array != null && i < array.length(); i++) capabilities.add(array.getString(i));
        array = json.optJSONArray("apps");
        for (int i = 0; array != null && i < array.length(); i++) apps.add(array.getJSONObject(i));
        pairingKey = json.optString("pairingKey", null);
        connectable = json.optBoolean("connectable", true);
        mediaLength = json.optLong("mediaLength", 60000);
    }

    /** Reads the TV list again from the file that the "tvs" property names. */
    public static synchronized List<StandInTv> load() {
        List<StandInTv> list = new ArrayList<>();
        String path = System.getProperty("tvs");
        if (path != null) {
            try {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
                for (int i = 0; i < array.length(); i++) list.add(new StandInTv(array.getJSONObject(i)));
            } catch (Exception e) {
                throw new IllegalStateException("can't read the TV list " + path, e);
            }
        }
        tvs = Collections.unmodifiableList(list);
        return tvs;
    }

    public static synchronized List<StandInTv> all() {
        return tvs == null ? load() : tvs;
    }

    public static StandInTv named(String name) {
        for (StandInTv tv : all()) if (tv.name.equals(name)) return tv;
        return null;
    }

    public boolean has(String capability) {
        return capabilities.contains(capability);
    }

    /** One line a command: the TV's name, the command and its arguments. */
    public void log(String line) {
        log.add(line);
        System.out.println("TV " + name + ": " + line);
    }

    /** The TV goes off the network: whoever keeps a link to it hears so. */
    public void powerOff() {
        log("power off");
        for (Runnable listener : offListeners) listener.run();
    }
}
