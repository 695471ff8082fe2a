// Stand-in for the player abstraction of the maker's media library (com.pelrivo.media), which no
// registry serves. Only the member the app calls is here.
package com.pelrivo.media.library.service.abstraction;

/**
 * A player of the media library's playback service.
 */
public interface KonsolePlayer {

    /**
     * Starts or resumes playback.
     * @param playWhenReady true to play as soon as the media is ready
     */
    void play(boolean playWhenReady);
}
