// Stand-in for the Samsung TV SDK's search for Samsung TVs on the network.
package com.samsung.multiscreen;

import java.util.ArrayList;
import java.util.List;
import standin.StandInTv;

public class Search {
    public interface OnServiceFoundListener { void onFound(Service service); }
    public interface OnServiceLostListener { void onLost(Service service); }

    private OnServiceFoundListener found;
    private OnServiceLostListener lost;
    private boolean searching;
    private final List<Runnable> offs = new ArrayList<>();

    public void setOnServiceFoundListener(OnServiceFoundListener listener) { found = listener; }

    public void setOnServiceLostListener(OnServiceLostListener listener) { lost = listener; }

    public boolean isSearching() { return searching; }

    /** Starts: reports every Samsung TV of the list, then its going off the network. */
    public void start() {
        if (searching) return;
        searching = true;
        // TVs come synchronously from the TV list inside start(), unlike the Samsung SDK, which
        // finds them over the network and reports them later.
        for (StandInTv tv : StandInTv.all()) {
            if (tv.manufacturer == null || !tv.manufacturer.toLowerCase().contains("samsung")) continue;
            Service service = new Service(tv);
            Runnable off = () -> { if (searching && lost != null) lost.onLost(service); };
            offs.add(off);
            tv.offListeners.add(off);
            if (found != null) found.onFound(service);
        }
    }

    public void stop() {
        searching = false;
        for (StandInTv tv : StandInTv.all()) tv.offListeners.removeAll(offs);
        offs.clear();
    }
}
