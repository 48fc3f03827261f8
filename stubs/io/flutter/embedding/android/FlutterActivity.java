// Stand-in for the Flutter engine (the plugin's host, served by no registry here): only the members called.
package io.flutter.embedding.android;

public class FlutterActivity extends android.app.Activity {
}
