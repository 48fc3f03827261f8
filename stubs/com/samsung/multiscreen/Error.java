// Stand-in for the Samsung TV SDK's error, as reported by the TV.
package com.samsung.multiscreen;

public class Error {
    private final long code;
    private final String message;

    public Error(long code, String message) { this.code = code; this.message = message; }

    public String getMessage() { return message; }

    public long getCode() { return code; }
}
