// Stand-in for the Appsee session-recording SDK, which no registry serves: data of an ended session
// (the stand-in never ends a session).
package com.appsee;

public class AppseeSessionEndInfo {

    private AppseeSessionEndInfo() {
    }
}
