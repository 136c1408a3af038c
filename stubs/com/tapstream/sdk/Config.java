// Stand-in for the Tapstream attribution SDK (2.x API), which no registry serves: the SDK
// configuration; the app sets nothing in it.
package com.tapstream.sdk;

public class Config {

    public Config() {
    }
}
