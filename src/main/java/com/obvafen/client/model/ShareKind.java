package com.obvafen.client.model;

/**
 * Describes one sharing option: a network code, two int picture ids for the off and on states, an
 * enabled flag, an optional Auth and an always-enabled flag. getActualPicture picks the picture
 * matching the enabled state. The nested subclasses fix the network code for Google Plus, Facebook
 * and Twitter.
 */
public class ShareKind {


    private String network;
    private boolean isEnabled;
    private int nonEnabledPic;
    private int enabledPic;
    private Auth auth;
    private boolean alwaysEnabled;

    /**
     * isEnabled and alwaysEnabled start false and auth starts null; only the four-argument
     * constructor sets alwaysEnabled.
     */
    public ShareKind(String network, int nonEnabledPic, int enabledPic) {
        super();
        this.network = network;
        this.nonEnabledPic = nonEnabledPic;
        this.enabledPic = enabledPic;
    }

    public ShareKind(String network, int nonEnabledPic, int enabledPic, boolean alwaysEnabled) {
        this(network, nonEnabledPic, enabledPic);
        this.alwaysEnabled = alwaysEnabled;
    }

    public boolean isAlwaysEnabled() {
        return alwaysEnabled;
    }

    public void setAlwaysEnabled(boolean alwaysEnabled) {
        this.alwaysEnabled = alwaysEnabled;
    }

    /**
     * Kept separate from alwaysEnabled. getActualPicture reads only this flag, so an
     * always-enabled kind still shows nonEnabledPic until setEnabled(true) is called.
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public int getNonEnabledPic() {
        return nonEnabledPic;
    }

    public void setNonEnabledPic(int nonEnabledPic) {
        this.nonEnabledPic = nonEnabledPic;
    }

    public int getEnabledPic() {
        return enabledPic;
    }

    public void setEnabledPic(int enabledPic) {
        this.enabledPic = enabledPic;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }


    /**
     * Each subclass passes a SocialNetwork code, so GooglePlusShareKind's network is GP; none of
     * the three sets alwaysEnabled.
     */
    public static final class GooglePlusShareKind extends ShareKind {
        public GooglePlusShareKind(int nonEnabledPic, int enabledPic) {
            super(SocialNetwork.GOOGLE_PLUS, nonEnabledPic, enabledPic);
        }
    }

    public static final class FacebookShareKind extends ShareKind {
        public FacebookShareKind(int nonEnabledPic, int enabledPic) {
            super(SocialNetwork.FACEBOOK, nonEnabledPic, enabledPic);
        }
    }

    public static final class TwitterShareKind extends ShareKind {
        public TwitterShareKind(int nonEnabledPic, int enabledPic) {
            super(SocialNetwork.TWITTER, nonEnabledPic, enabledPic);
        }
    }


    public int getActualPicture() {
        return isEnabled ? enabledPic : nonEnabledPic;
    }
}
