/*
 * Supplies the Cast framework's options, using the receiver_application_id string resource as the
 * receiver id when a context is given and the string is non-empty, and the default media receiver
 * otherwise.
 */
package de.pelrivo.chromecast.provider;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import de.pelrivo.chromecast.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        // fallback receiver id when none is configured in the resources
        String receiverApplicationId = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;
        if (context != null && StringUtils.isNotEmpty(context.getString(R.string.receiver_application_id))) {
            receiverApplicationId = context.getString(R.string.receiver_application_id);
        }
        CastOptions castOptions = new CastOptions.Builder()
                .setReceiverApplicationId(receiverApplicationId)
                .build();
        return castOptions;
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null here stands for no session providers beyond the one for the chosen receiver id.
        return null;
    }
}
