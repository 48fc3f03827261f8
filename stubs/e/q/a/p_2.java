// Stand-in for the Samsung TV SDK: p_2 stands for the search for Samsung TVs on the network.
package e.q.a;

import java.util.ArrayList;
import java.util.List;
import standin.StandInTv;

public class p_2 {
    public interface e_2 { void onFound(r_2 service); }
    public interface f_2 { void onLost(r_2 service); }

    private e_2 found;
    private f_2 lost;
    private boolean searching;
    private final List<Runnable> offs = new ArrayList<>();

    public void t(e_2 listener) { found = listener; }

    public void u(f_2 listener) { lost = listener; }

    public boolean o() { return searching; }

    /** Starts: reports every Samsung TV of the list, then its going off the network. */
    public void v() {
        if (searching) return;
        searching = true;
        for (StandInTv tv : StandInTv.all()) {
            if (tv.manufacturer == null || !tv.manufacturer.toLowerCase().contains("samsung")) continue;
            r_2 service = new r_2(tv);
            Runnable off = () -> { if (searching && lost != null) lost.onLost(service); };
            offs.add(off);
            tv.offListeners.add(off);
            if (found != null) found.onFound(service);
        }
    }

    public void y() {
        searching = false;
        for (StandInTv tv : StandInTv.all()) tv.offListeners.removeAll(offs);
        offs.clear();
    }
}
