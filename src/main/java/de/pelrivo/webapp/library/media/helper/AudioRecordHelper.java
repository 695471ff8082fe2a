/*
 * Records microphone audio into one file and plays it back, tracking an AudioState, start times
 * and listeners that are told when recording or playback starts and stops. The path sits in a
 * static field, so the String constructor sets it for all instances, and recording, playback,
 * deleteFile and getFileSize all use that shared path. createAudioFileName makes a new timestamped
 * file under a music or data folder. Only the start and stop of recording share a lock.
 */
package de.pelrivo.webapp.library.media.helper;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class AudioRecordHelper implements MediaPlayer.OnCompletionListener, MediaRecorder.OnErrorListener {

    public static final String DATE_FORMAT = "yyyyMMdd_HHmmss";

    public enum AudioState{
        None,
        Recording,
        Playing
    }
    /**
     * Set to null by deleteFile after a successful delete. While it is null or empty, the start
     * methods return at once, deleteFile returns false and getFileSize returns -1.
     */
    private static String fileName = null;

    /**
     * Serialises startRecording and stopRecording, so a start and a stop on different threads
     * cannot interleave on the recorder field.
     */
    private final Object recordLock = new Object();

    List<AudioRecordListener> listeners = new ArrayList<>();

    private MediaRecorder recorder = null;

    private MediaPlayer player = null;

    private AudioState audioState = AudioState.None;

    private long playStartTime = -1;

    private long recordStartTime = -1;

    /**
     * Length of the last finished recording in ms, and -1 until stopRecording has stopped an
     * active recorder.
     */
    private long audioDuration = -1;

    public AudioRecordHelper(){
    }

    public AudioRecordHelper(String fileName){
        AudioRecordHelper.fileName = fileName;
    }

    /**
     * Uses the public Music directory when external storage is mounted, otherwise the data
     * directory, then appends subFolder and creates any missing folders. The result is always a
     * File object, never null.
     */
    private static File getStorageDirectory(String subFolder) {
        File sdCard = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        } else {
            sdCard = Environment.getDataDirectory().getAbsoluteFile();
        }

        File dir = new File (sdCard.getAbsolutePath() + "/" + subFolder);
        dir.mkdirs();
        return dir;


    }

    private void notifyPlaybackStopped() {
        playStartTime = -1;
        audioState = AudioState.None;
        for(AudioRecordListener listener: listeners){
            listener.onPlayerStopped();
        }
    }

    public static File createAudioFileName(String subFolder, String prefix)
    {
        // For example, prefix "rec" gives a stem of rec_ plus the date-time tag. createTempFile
        // then adds random digits and the .mpg4 suffix, so two calls in the same second still get
        // distinct files.
        String dateTag = new SimpleDateFormat (DATE_FORMAT).format(new Date());

        String subFile = dateTag;
        if(prefix != null && !prefix.isEmpty()){
            subFile = prefix + "_" + subFile;
        }

        File dir = AudioRecordHelper.getStorageDirectory(subFolder);
        if(dir == null){
            return null;
        }
        File result;
        try {
            result = File.createTempFile(subFile, ".mpg4", dir);
        } catch (Exception e) {
            result = null;

        }
        return result;
    }

    public static String getFormattedTime(long duration){
        // Negative durations, including the -1 returned by the timing getters when idle, show as
        // 00 Sek. Otherwise seconds are truncated: 1999 ms gives 01 Sek, and 125000 ms gives 125
        // Sek because %02d only pads.
        if(duration < 0){
            return "00" + " Sek";
        }
        return String.format("%02d Sek", TimeUnit.MILLISECONDS.toSeconds(duration));
    }

    public static String getTestAudioFileName(Context context){
        String result = "";

        File cacheDir = context.getExternalCacheDir();

        if (cacheDir != null){
            result = cacheDir.getAbsolutePath() + "/audiorecordtest.3gp";
        }

        return result;
    }


    public void addListener(AudioRecordListener listener){
        if(listener != null) {
            listeners.add(listener);
        }
    }

    public boolean deleteFile() {
        boolean result = false;

        // Deleting is refused while recording or playing, so the file in use is not removed from
        // under the recorder or player.
        if(this.audioState == AudioState.None && StringUtils.isNotEmpty(fileName)){
            File file = new File(fileName);
            result = file.delete();
            if(result){
                fileName = null;
            }
        }

        return result;
    }

    public long getAudioDuration() {
        return audioDuration;
    }

    public AudioState getAudioState() {
        return audioState;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        long result = -1;
        if(this.audioState == AudioState.None && StringUtils.isNotEmpty(fileName)){
            File file = new File(fileName);
            result = file.length();
        }
        return result;
    }

    public long getPlayingTime() {
        if(playStartTime == -1){
            return -1;
        }
        return System.currentTimeMillis() - playStartTime;

    }

    public long getRecordingTime() {
        if(recordStartTime == -1){
            return -1;
        }
        return System.currentTimeMillis() - recordStartTime;

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The end of playback releases the player and notifies listeners exactly as a manual stop
        // does.
        stopPlaying();
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        stopRecording();
    }

    public void removeListener(AudioRecordListener listener){
        listeners.remove(listener);

    }

    public void startPlaying() {

        if(StringUtils.isEmpty(fileName)){
            return;
        }
        player = new MediaPlayer();
        player.setOnCompletionListener(this);

        try {
            player.setDataSource(fileName);
            player.prepare();
        } catch (IOException e) {
            // a missing or unreadable file: nothing plays, the listeners hear that it stopped
            stopPlaying();
            return;
        }

        player.start();
        playStartTime = System.currentTimeMillis();
        audioState = AudioState.Playing;
        for(AudioRecordListener listener: listeners){
            listener.onPlayerStarted();
        }
    }

    /**
     * Uses AAC in an MPEG-4 container at 96 kbit/s and 44.1 kHz. State, start time and listeners
     * change only after prepare and start succeed. On IOException the recorder is released, so a
     * later stopRecording reports nothing (0).
     */
    public void startRecording() {
        synchronized (this.recordLock) {
            if (StringUtils.isEmpty(fileName)) {
                return;
            }
            recorder = new MediaRecorder();
            recorder.setOnErrorListener(this);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(96000);
            recorder.setAudioSamplingRate(44100);

            recorder.setOutputFile(fileName);

            try {
                recorder.prepare();
                recorder.start();
                recordStartTime = System.currentTimeMillis();
                audioState = AudioState.Recording;
                for (AudioRecordListener listener : listeners) {
                    listener.onRecorderStarted();
                }
            } catch (IOException e) {
                recorder.release();
                recorder = null;
            }
        }
    }

    public void stopPlaying() {
        // stops the playback if it is currently playing
        if (player != null) {
            // Listeners hear onPlayerStopped only when a player existed, so a second call after a
            // stop notifies nobody.
            player.release();
            player = null;
            notifyPlaybackStopped();
        }
    }

    public long stopRecording() {
        // Returns 0 when nothing was recording, and listeners are notified only inside the branch
        // below.
        long result = 0;
        synchronized(this.recordLock) {
            if (recorder != null) {

                try {
                    // MediaRecorder.stop throws when no valid data was recorded, for example right
                    // after start. The exception is only logged, so the recorder is still released
                    // and the state reset.
                    recorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                long stopTime = System.currentTimeMillis();
                recorder.release();
                recorder = null;
                audioState = AudioState.None;
                // Duration is wall-clock time from start to stop. For example, a start at 10000 ms
                // and a stop at 13500 ms gives 3500, which getFormattedTime shows as 03 Sek.
                this.audioDuration = (stopTime - recordStartTime);
                recordStartTime = -1;
                result = this.audioDuration;
                for (AudioRecordListener listener : listeners) {
                    listener.onRecorderStopped(audioDuration);
                }
            }
        }
        return result;
    }

}
