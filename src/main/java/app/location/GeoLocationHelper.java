/*
 * Static location queries that ignore their argument: location always reports disabled, and the
 * permission list is always a new, empty, non-null array.
 */
package app.location;

import de.pelrivo.webapp.library.interfaces.location.GeoLocationInterface;

public final class GeoLocationHelper {
    public static boolean isLocationEnabled(GeoLocationInterface geoLoc) { return false; }
    public static String[] getRequiredPermissions(GeoLocationInterface gls) { return new String[]{}; }
}
