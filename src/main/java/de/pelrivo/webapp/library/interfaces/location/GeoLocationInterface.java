/*
 * Declares one-shot and periodic position requests that report back through a GeoLocationListener,
 * plus the error status they use.
 */
package de.pelrivo.webapp.library.interfaces.location;

import android.content.Context;

/**
 * Contract for the device position requested by the web app (bridge messages 901/902). Results
 * and errors go to the given listener.
 */
public interface GeoLocationInterface {

    /**
     * error status: no position can be given (same code as the web's POSITION_UNAVAILABLE)
     */
    final int ERROR_POSITION_UNAVAILABLE = 2;

    /**
     * Callback implemented by the requester; only the error path is declared here.
     */
    interface GeoLocationListener {
        void onError(int status, String message);
    }

    public void getPositionOneTime(Context context, boolean enforcePreciseLocation, GeoLocationListener listener);
    public void getPositionPeriodically(Context context, GeoLocationListener listener);
}
