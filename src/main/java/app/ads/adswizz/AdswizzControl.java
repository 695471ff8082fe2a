/*
 * Static enable and disable hooks whose empty bodies leave the passed interface untouched.
 */
package app.ads.adswizz;

import de.pelrivo.webapp.library.interfaces.advertising.AdswizzInterface;

public final class AdswizzControl {

    public static void enableAdswizz(AdswizzInterface adswizz) {
    }

    public static void disableAdswizz(AdswizzInterface adswizz) {
    }
}
