package de.pelrivo.radio1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import androidx.databinding.DataBinderMapper;

import com.pelrivo.automotiveutils.service.KonsoleAutoService;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.utils.PreferencesHelper;

import de.pelrivo.chromecast.provider.CastOptionsProvider;
import de.pelrivo.webapp.library.DataBinderMapperImpl;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (as the manifest's Application runs it), the Cast options and the binding mappers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartCreatesChannelsDeviceKeyPushDefaultAndAutoConfig() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Stream", nm.getNotificationChannel("10001").getName().toString());
        assertEquals("Sync Service", nm.getNotificationChannel("10002").getName().toString());
        assertEquals("Media Upload", nm.getNotificationChannel("10003").getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("10001").getImportance());

        String key = PreferencesHelper.with(app).getString("dk");
        assertTrue(key.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(key, app.getDeviceKey());
        assertEquals(List.of("DEF"), BreakingPush.getInstance().getSubscribedChannels());

        // a later start keeps the key and does not subscribe the default again
        BreakingPush.getInstance().unSubscribe("DEF");
        app.onCreate();
        assertEquals(key, app.getDeviceKey());
        assertFalse(BreakingPush.getInstance().getSubscribedChannels().contains("DEF"));

        Field field = KonsoleAutoService.class.getDeclaredField("config");
        field.setAccessible(true);
        KonsoleAutoService.KonsoleAutoConfig config = (KonsoleAutoService.KonsoleAutoConfig) field.get(null);
        assertEquals(20, config.getRetryCount());
        assertEquals(3000L, config.getRetryDelay());
        assertTrue(config.shouldRememberState);
    }

    @Test
    public void castOptionsUseConfiguredReceiverElseBuiltIn() {
        Context context = RuntimeEnvironment.getApplication();
        CastOptionsProvider provider = new CastOptionsProvider();
        // the app's setting is empty
        assertEquals("CC1AD845", provider.getCastOptions(context).getReceiverApplicationId());
        assertEquals("CC1AD845", provider.getCastOptions(null).getReceiverApplicationId());

        Resources res = context.getResources();
        @SuppressWarnings("deprecation")
        Resources configured = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == de.pelrivo.chromecast.R.string.receiver_application_id ? "0F1E2D3C" : super.getString(id);
            }
        };
        Context configuredContext = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return configured;
            }
        };
        assertEquals("0F1E2D3C", provider.getCastOptions(configuredContext).getReceiverApplicationId());
    }

    @Test
    public void dataBinderMapperCollectsThreeMappers() {
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        List<DataBinderMapper> deps = mapper.collectDependencies();
        assertEquals(3, deps.size());
        assertTrue(deps.get(0) instanceof androidx.databinding.library.baseAdapters.DataBinderMapperImpl);
        assertTrue(deps.get(1) instanceof com.pelrivo.media.DataBinderMapperImpl);
        assertTrue(deps.get(2) instanceof de.pelrivo.chromecast.DataBinderMapperImpl);
        assertEquals("_all", mapper.convertBrIdToString(0));
        assertNull(mapper.convertBrIdToString(1));
        assertEquals(0, mapper.getLayoutId("layout/fragment_onboarding_page_0"));
    }
}
