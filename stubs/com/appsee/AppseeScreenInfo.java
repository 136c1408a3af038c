// Stand-in for the Appsee session-recording SDK, which no registry serves: data of a detected screen
// (the stand-in detects no screens).
package com.appsee;

public class AppseeScreenInfo {

    private AppseeScreenInfo() {
    }
}
