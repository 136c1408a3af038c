// Stand-in for the Appsee session-recording SDK, which no registry serves: data of a started session.
package com.appsee;

public class AppseeSessionStartInfo {

    AppseeSessionStartInfo() {
    }
}
