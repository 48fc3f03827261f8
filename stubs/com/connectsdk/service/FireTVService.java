// Stand-in for Connect SDK (the TV-control SDK, served by no registry here): only the members this project calls.
package com.connectsdk.service;

public class FireTVService extends DeviceService {
}
