/*
 * Media3 ExtractorsFactory that hands each createExtractors call straight to
 * FlacExtractor.FACTORY, returning that library factory's fresh extractor array for FLAC input.
 */
package app.media.flac;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.flac.FlacExtractor;

public final class FlacExtractorsFactory implements ExtractorsFactory {

    @Override
    public final Extractor[] createExtractors() {
        return FlacExtractor.FACTORY.createExtractors();
    }
}
