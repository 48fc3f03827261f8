// Stand-in for the Samsung TV SDK's found TV service (a Samsung TV).
package com.samsung.multiscreen;

import android.content.Context;
import android.net.Uri;
import standin.StandInTv;

public class Service {
    final StandInTv tv;

    Service(StandInTv tv) { this.tv = tv; }

    /** A search for Samsung TVs. */
    public static Search search(Context context) { return new Search(); }

    public Uri getUri() { return Uri.parse("http://" + StandInTv.ADDRESS + ":8001/api/v2/"); }

    public String getName() { return tv.name; }

    public String getId() { return tv.name; }

    /** The player of that kind ("Video") on this TV. */
    public VideoPlayer createVideoPlayer(String kind) { return new VideoPlayer(tv); }
}
