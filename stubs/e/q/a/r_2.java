// Stand-in for the Samsung TV SDK: r_2 stands for a found TV service (a Samsung TV).
package e.q.a;

import android.content.Context;
import android.net.Uri;
import standin.StandInTv;

public class r_2 {
    final StandInTv tv;

    r_2(StandInTv tv) { this.tv = tv; }

    /** A search for Samsung TVs. */
    public static p_2 B(Context context) { return new p_2(); }

    public Uri y() { return Uri.parse("http://" + StandInTv.ADDRESS + ":8001/api/v2/"); }

    public String w() { return tv.name; }

    public String s() { return tv.name; }

    /** The player of that kind ("Video") on this TV. */
    public u o(String kind) { return new u(tv); }
}
