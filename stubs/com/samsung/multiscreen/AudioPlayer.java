// Stand-in for the Samsung TV SDK's audio player (only declared as a field type).
package com.samsung.multiscreen;

public class AudioPlayer {
}
