/*
 * Media3 ExtractorsFactory that hands each createExtractors call straight to FlvExtractor.FACTORY,
 * returning that library factory's fresh extractor array for FLV input.
 */
package app.media.flv;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.flv.FlvExtractor;

public final class FlvExtractorsFactory implements ExtractorsFactory {
    @Override
    public final Extractor[] createExtractors() {
        return FlvExtractor.FACTORY.createExtractors();
    }
}
