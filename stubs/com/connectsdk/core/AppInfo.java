// Stand-in for Connect SDK (the TV-control SDK, served by no registry here): only the members this project calls.
package com.connectsdk.core;

public class AppInfo {
    private final String id, name;

    public AppInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }
}
