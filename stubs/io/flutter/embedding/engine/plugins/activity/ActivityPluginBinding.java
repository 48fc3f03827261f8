// Stand-in for the Flutter engine (the plugin's host, served by no registry here): only the members called.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
