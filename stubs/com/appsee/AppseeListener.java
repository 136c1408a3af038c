// Stand-in for the Appsee session-recording SDK, which no registry serves: session callbacks.
package com.appsee;

public interface AppseeListener {

    void onAppseeSessionStarted(AppseeSessionStartInfo sessionStartInfo);

    void onAppseeSessionEnded(AppseeSessionEndInfo sessionEndInfo);

    void onAppseeScreenDetected(AppseeScreenInfo screenInfo);
}
