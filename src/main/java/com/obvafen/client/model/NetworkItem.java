package com.obvafen.client.model;

/**
 * One row of the networks list: the network's display name, its icons for the two states, its
 * color resource and whether it is connected.
 */
public class NetworkItem {

    private String network;
    private boolean connected;
    private int icon;
    private int icon_connected;
    private int color;

    public NetworkItem(String network) {
        this.network = network;
    }

    public String getNetwork() {
        return network;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getIcon_connected() {
        return icon_connected;
    }

    public void setIcon_connected(int icon_connected) {
        this.icon_connected = icon_connected;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
