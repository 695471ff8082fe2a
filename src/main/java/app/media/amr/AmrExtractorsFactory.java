/*
 * Media3 ExtractorsFactory that hands each createExtractors call straight to AmrExtractor.FACTORY,
 * returning that library factory's fresh extractor array for AMR input.
 */
package app.media.amr;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.amr.AmrExtractor;

public final class AmrExtractorsFactory implements ExtractorsFactory {

    @Override
    public final Extractor[] createExtractors() {
        return AmrExtractor.FACTORY.createExtractors();
    }

}
