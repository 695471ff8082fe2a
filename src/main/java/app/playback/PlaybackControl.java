/*
 * One static call that starts the given player by invoking play with true.
 */
package app.playback;

import com.pelrivo.media.library.service.abstraction.KonsolePlayer;

public final class PlaybackControl {

    public static void startPlayback(KonsolePlayer konsolePlayer) {
        konsolePlayer.play(true);
    }
}
