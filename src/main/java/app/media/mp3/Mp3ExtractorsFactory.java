/*
 * Media3 ExtractorsFactory that hands each createExtractors call straight to Mp3Extractor.FACTORY,
 * returning that library factory's fresh extractor array for MP3 input.
 */
package app.media.mp3;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.mp3.Mp3Extractor;

public final class Mp3ExtractorsFactory implements ExtractorsFactory {

    @Override
    public final Extractor[] createExtractors() {
        return Mp3Extractor.FACTORY.createExtractors();
    }
}
