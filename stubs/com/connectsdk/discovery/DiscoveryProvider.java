// Stand-in for Connect SDK (the TV-control SDK, served by no registry here): only the members this project calls.
package com.connectsdk.discovery;

/** How a service is found on the network; the stand-in TVs are found whatever the provider. */
public interface DiscoveryProvider {
}
