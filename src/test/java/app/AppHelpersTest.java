/*
 * Robolectric tests that each media3 extractor factory yields exactly its one extractor, and that
 * the app.* helpers return the expected values for the objects from Application.getInstance.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.amr.AmrExtractor;
import androidx.media3.extractor.flac.FlacExtractor;
import androidx.media3.extractor.flv.FlvExtractor;
import androidx.media3.extractor.mp3.Mp3Extractor;
import androidx.media3.extractor.ogg.OggExtractor;

import app.auth.steady.SteadyAuthHelper;
import app.location.GeoLocationHelper;
import app.media.amr.AmrExtractorsFactory;
import app.media.flac.FlacExtractorsFactory;
import app.media.flv.FlvExtractorsFactory;
import app.media.mp3.Mp3ExtractorsFactory;
import app.media.ogg.OggExtractorsFactory;
import app.playback.PlaybackControl;
import app.settings.database.DatabaseConfigHelper;

import de.pelrivo.webapp.library.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app.* helpers with the objects the started app hands them, and the media3 extractor factories.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {

    /**
     * Compares the exact class, so a subclass of the expected extractor would fail.
     */
    private static void assertCreates(ExtractorsFactory factory, Class<? extends Extractor> type) {
        // Each factory must create exactly one extractor, which is checked before its class is
        // read.
        Extractor[] extractors = factory.createExtractors();
        assertEquals(1, extractors.length);
        assertEquals(type, extractors[0].getClass());
    }

    @Test
    public void extractorFactoriesCreateTheirExtractor() {
        assertCreates(new AmrExtractorsFactory(), AmrExtractor.class);
        assertCreates(new FlacExtractorsFactory(), FlacExtractor.class);
        assertCreates(new FlvExtractorsFactory(), FlvExtractor.class);
        assertCreates(new Mp3ExtractorsFactory(), Mp3Extractor.class);
        assertCreates(new OggExtractorsFactory(), OggExtractor.class);
    }

    @Test
    public void helpersBehaveAsDocumented() {
        Application app = Application.getInstance();
        List<Boolean> plays = new ArrayList<>();
        // startPlayback must call the given player once with true, and collecting the calls in a
        // list checks both the count and the value.
        PlaybackControl.startPlayback(plays::add);
        assertEquals(List.of(true), plays);
        try {
            // A null player is not accepted: the call must throw NullPointerException instead of
            // doing nothing.
            PlaybackControl.startPlayback(null);
            fail("null player");
        } catch (NullPointerException expected) {
        }

        // For the app's geo location object, location is reported off and no permissions are
        // required.
        assertFalse(GeoLocationHelper.isLocationEnabled(app.getGeoLocation()));
        assertArrayEquals(new String[0], GeoLocationHelper.getRequiredPermissions(app.getGeoLocation()));
        // getConfigName gives baseCfg for the app's object and for null alike.
        assertEquals("baseCfg", SteadyAuthHelper.getConfigName(app.getSteadyAuth()));
        assertEquals("baseCfg", SteadyAuthHelper.getConfigName(null));

        // Database defaults: cache on, relative directory names, no base path and online mode.
        assertTrue(DatabaseConfigHelper.isCacheEnabled(app.getDatabaseConfig()));
        assertEquals("local_data", DatabaseConfigHelper.getLocalDataDir(app.getDatabaseConfig()));
        assertEquals("data_files", DatabaseConfigHelper.getDataFilesDir(app.getDatabaseConfig()));
        assertEquals("images", DatabaseConfigHelper.getImagesDir(app.getDatabaseConfig()));
        assertNull(DatabaseConfigHelper.getBasePath(app.getDatabaseConfig()));
        assertFalse(DatabaseConfigHelper.isOfflineMode(app.getDatabaseConfig()));
    }
}
