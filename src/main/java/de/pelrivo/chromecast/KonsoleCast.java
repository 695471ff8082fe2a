/*
 * Static holder of one process-wide flag; enableCastFeature can switch it either way at any time.
 */
package de.pelrivo.chromecast;

/**
 * Switch for the Cast feature of the app. It is off until the application enables it, which
 * radio1 does only when Play Services is available.
 */
public final class KonsoleCast {

    private static boolean castFeatureEnabled = false;

    private KonsoleCast() {
    }

    public static void enableCastFeature(boolean enable) {
        castFeatureEnabled = enable;
    }
}
