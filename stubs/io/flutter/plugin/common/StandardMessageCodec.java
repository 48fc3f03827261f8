// Stand-in for the Flutter engine (the plugin's host, served by no registry here): only the members called.
// In-process delivery needs no encoding: the messages pass as they are.
package io.flutter.plugin.common;

public class StandardMessageCodec {
}
