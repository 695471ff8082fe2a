/*
 * Callback contract with four lifecycle signals: recorder start, recorder stop with the recorded
 * length, player start and player stop. A UI can follow both recording and playback through it.
 */
package de.pelrivo.webapp.library.media.helper;

/**
 * Told by AudioRecordHelper when its recording or playback starts and stops.
 */
public interface AudioRecordListener {

    void onRecorderStarted();

    /**
     * @param duration length of the recording in milliseconds
     */
    void onRecorderStopped(long duration);

    void onPlayerStarted();

    /**
     * Called when the playback was stopped or has reached its end.
     */
    void onPlayerStopped();
}
