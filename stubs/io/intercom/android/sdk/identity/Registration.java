// Stand-in for the Intercom messaging SDK (3.x API), which no registry serves: the identity of a
// user registered with Intercom.
package io.intercom.android.sdk.identity;

public class Registration {

    private String mUserId;

    public Registration() {
    }

    public Registration withUserId(String userId) {
        mUserId = userId;
        return this;
    }

    public String getUserId() {
        return mUserId;
    }
}
