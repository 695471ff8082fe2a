/*
 * Thin bridge from radio1's Application to the automotive code: it passes through the channel list
 * and assembles a user-agent string from the app id, the version and the platform release.
 */
package helpers;

import android.content.Context;
import android.os.Build;

import com.pelrivo.automotiveutils.models.ChannelModel;

import de.pelrivo.radio1.Application;

import java.util.List;

/**
 * The automotive parts of radio1's Application: the root channels (which getStreamChannels builds
 * from the stores) and the user agent.
 */
public class ChannelLoader {

    /**
     * The root channels of the browse tree, built by getStreamChannels from the stores.
     */
    public static List<ChannelModel> loadChannels(Application application, Context context) {
        return application.getStreamChannels(context);
    }

    /**
     * The user agent for stream requests, e.g. "de.pelrivo.radio1/3.1.0 (39; Android 15)".
     */
    public static String buildUserAgent(Application application) {
        // Build.VERSION.RELEASE is the device's Android release string, so the same app build
        // reports different values on different devices.
        return application.getApplicationID() + "/" + application.getVersionName()
                + " (" + application.getVersionCode() + "; Android " + Build.VERSION.RELEASE + ")";
    }
}
