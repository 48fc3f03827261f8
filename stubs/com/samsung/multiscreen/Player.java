// Stand-in for the Samsung TV SDK's media player base; only its repeat mode is used.
package com.samsung.multiscreen;

public class Player {
    public enum RepeatMode { OFF, SINGLE, ALL }
}
