/*
 * Media3 ExtractorsFactory that hands each createExtractors call straight to OggExtractor.FACTORY,
 * returning that library factory's fresh extractor array for Ogg input.
 */
package app.media.ogg;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.ogg.OggExtractor;

public final class OggExtractorsFactory implements ExtractorsFactory {

    @Override
    public final Extractor[] createExtractors() {
        return OggExtractor.FACTORY.createExtractors();
    }
}
