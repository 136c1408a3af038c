package com.obvafen.client;

/**
 * Decides when the app stops offering its own screens and sends every visit of the main screen to
 * CarousellActivity instead.
 */
public final class MoveToCarousellManager {

    /**
     * 2030-01-01T00:00:00Z, in milliseconds since the epoch.
     */
    public static final long MOVE_TO_CAROUSELL_TIME = 1893456000000L;

    private MoveToCarousellManager() {
    }

    public static boolean isItTimeToGoToCarousell() {
        return System.currentTimeMillis() >= MOVE_TO_CAROUSELL_TIME;
    }
}
