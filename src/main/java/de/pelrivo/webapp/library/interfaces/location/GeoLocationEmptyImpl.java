/*
 * Answers both position requests with the same error and ignores the context and the precision
 * flag.
 */
package de.pelrivo.webapp.library.interfaces.location;

import android.content.Context;

/**
 * The app has no location (see app.location.GeoLocationHelper): every request reports
 * ERROR_POSITION_UNAVAILABLE to the listener.
 */
public class GeoLocationEmptyImpl implements GeoLocationInterface {

    private static final String MSG_NO_LOCATION = "Location not available in this app";

    @Override
    public void getPositionOneTime(Context context, boolean enforcePreciseLocation, GeoLocationListener listener) {
        // The listener is called synchronously on the caller's thread before the method returns,
        // and a null listener throws NullPointerException; no periodic updates follow.
        listener.onError(ERROR_POSITION_UNAVAILABLE, MSG_NO_LOCATION);
    }

    @Override
    public void getPositionPeriodically(Context context, GeoLocationListener listener) {
        listener.onError(ERROR_POSITION_UNAVAILABLE, MSG_NO_LOCATION);
    }
}
