/*
 * Static helpers over a SteadyAuth that never read it: the name getter always returns "baseCfg",
 * while configure and refreshAuth have empty bodies.
 */
package app.auth.steady;

import android.content.Context;

import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuth;

public final class SteadyAuthHelper {

    public static String getConfigName(SteadyAuth sa) { return "baseCfg"; }
    public static void configure(SteadyAuth sa, Context ctx){}

    public static void refreshAuth(SteadyAuth sa, Context ctx){}
}
