/*
 * Coordinates picking and capturing media from one shared instance. Each open or take method first
 * asks PermissionHelper for the permissions that fit the OS level. Only when PermissionHelper
 * reports them all granted does the method build a fresh helper, store it in a field, start the
 * picker or camera and return true. The Activity result is later handed, through the matching
 * set*Data method, to that stored helper, so the open or take call must come first. Audio
 * recording and playback share one AudioRecordHelper that is created on demand.
 */
package de.pelrivo.webapp.library.media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

import de.pelrivo.webapp.library.media.helper.AudioRecordHelper;
import de.pelrivo.webapp.library.media.helper.AudioRecordListener;
import de.pelrivo.webapp.library.media.helper.CameraImageHelper;
import de.pelrivo.webapp.library.media.helper.CameraVideoHelper;
import de.pelrivo.webapp.library.media.helper.ImageHelper;
import de.pelrivo.webapp.library.media.helper.MediaHelper;
import de.pelrivo.webapp.library.media.helper.VideoHelper;
import de.pelrivo.webapp.library.utils.PermissionHelper;

public class MediaManager {

    public static final String PREF_KEY_LAST_USED_MEDIA_FILE = "pref_last_used_media";

    /**
     * Each request code is passed to the permission request. openMediaGallery and
     * openMediaGalleryCameraX both use REQUEST_CODE_SELECT_MEDIA, and takePicture and
     * takePictureCameraX share REQUEST_CODE_TAKE_PICTURE.
     */
    public static final int REQUEST_CODE_SELECT_MEDIA = 10001;
    public static final int REQUEST_CODE_SELECT_IMAGE = 10002;
    public static final int REQUEST_CODE_SELECT_VIDEO = 10003;
    public static final int REQUEST_CODE_TAKE_PICTURE = 10004;
    public static final int REQUEST_CODE_RECORD_VIDEO = 10005;
    public static final int REQUEST_CODE_RECORD_AUDIO = 10006;
    public static final int REQUEST_CODE_SELECT_AUDIO = 10007;
    public static final int REQUEST_CODE_UPLOAD_MEDIA = 10008;
    public static final int REQUEST_CODE_SELECT_IMAGE_CAMERA_X = 10009;


    /**
     * Created on the first getInstance call and never cleared here, so the helper fields below
     * persist across calls for the life of the process.
     */
    private static MediaManager instance;

    /**
     * Each helper field stays null until the first successful open or take call for its kind, and
     * is replaced by a new object on every later success. The set*Data methods read these fields.
     */
    private ImageHelper imageHelper;
    private VideoHelper videoHelper;
    private CameraImageHelper cameraImageHelper;
    private CameraVideoHelper cameraVideoHelper;
    private AudioRecordHelper audioRecordHelper;
    private MediaHelper mediaHelper;

    public static MediaManager getInstance(){
        if (instance == null){
            instance = new MediaManager();
        }
        return instance;
    }

    private MediaManager(){

    }

    /**
     * Builds a default AudioRecordHelper if none exists so that the size query has an object to
     * ask. That helper is then kept and reused by later recording and playback calls.
     */
    public long getAudioRecordingFileSize(){
        if (audioRecordHelper == null){
            audioRecordHelper = new AudioRecordHelper();
        }
        return audioRecordHelper.getFileSize();
    }

    /**
     * A static lookup on AudioRecordHelper, so it neither needs nor creates the stored helper.
     */
    public String getAudioRecordingTestFileName(Context context){
        return AudioRecordHelper.getTestAudioFileName(context);
    }

    public CameraVideoHelper getCameraVideoHelper() {
        return cameraVideoHelper;
    }

    /**
     * Replaces any earlier video helper, so results that arrive afterwards go to this callback.
     */
    public void initCameraVideoHelper(Activity activity, VideoPickerCallback videoPickerCallback){
        this.cameraVideoHelper = new CameraVideoHelper(activity, videoPickerCallback);
    }

    public boolean openImageGallery(Activity activity, ImagePickerCallback imagePickerCallback){
        String[] perm;
        // Android 13 (TIRAMISU, API 33) split storage read access into per-media-type permissions.
        // Newer devices are therefore asked for READ_MEDIA_IMAGES, and older ones for
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perm = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        } else {
            perm = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }


        boolean allPermissionGranted = PermissionHelper.getInstance().askAndRequestPermission(
                activity, REQUEST_CODE_SELECT_IMAGE,
                perm
        );

        // When the permission is not reported as granted, the method returns false without
        // creating a helper, and imageHelper keeps any earlier one.
        if (allPermissionGranted){

            imageHelper = new ImageHelper(activity, imagePickerCallback);
            imageHelper.pickImageFromGallery();
            return true;
        }
        return false;
    }

    public boolean openMediaGallery(Activity activity, MediaPickerCallback mediaPickerCallback){

        String[] perm;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The media gallery covers images, video and audio, so on API 33 and above all three
            // permissions must be granted.
            perm = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
        } else {
            perm = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        boolean allPermissionGranted = PermissionHelper.getInstance().askAndRequestPermission(
                activity, REQUEST_CODE_SELECT_MEDIA, perm
        );

        if (allPermissionGranted){
            mediaHelper = new MediaHelper(activity, mediaPickerCallback);
            mediaHelper.pickMediaFromGallery();
            return true;
        }
        return false;
    }

    /**
     * Uses the same permissions and request code as openMediaGallery, but builds a MediaHelper
     * with no arguments and passes the activity to chooseImageFromGallery instead of a callback.
     */
    public boolean openMediaGalleryCameraX(Activity activity){

        String[] perm;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perm = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
        } else {
            perm = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        boolean allPermissionGranted = PermissionHelper.getInstance().askAndRequestPermission(
                activity, REQUEST_CODE_SELECT_MEDIA, perm
        );

        if (allPermissionGranted){
            // Replaces mediaHelper, so a later setMediaIntentData feeds this helper rather than
            // one created by openMediaGallery.
            mediaHelper = new MediaHelper();
            mediaHelper.chooseImageFromGallery(activity);
            return true;
        }
        return false;
    }

    public boolean openVideoGallery(Activity activity, VideoPickerCallback videoPickerCallback){

        String[] perm;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, only video read access is requested here.
            perm = new String[]{Manifest.permission.READ_MEDIA_VIDEO};
        } else {
            perm = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        boolean allPermissionGranted = PermissionHelper.getInstance().askAndRequestPermission(
                activity, REQUEST_CODE_SELECT_VIDEO, perm
        );

        if (allPermissionGranted){
            videoHelper = new VideoHelper(activity, videoPickerCallback);
            videoHelper.pickVideoFromGallery();
            return true;
        }
        return false;
    }

    /**
     * Both takePicture variants assign cameraImageHelper, so this serves either of them. It
     * returns false only if neither variant has succeeded yet.
     */
    public boolean setImageCameraData(Intent intent){
        if (cameraImageHelper != null){
            cameraImageHelper.setIntentData(intent);
            return true;
        }
        return false;
    }

    /**
     * Delivers the gallery result to the helper from the latest successful openImageGallery. With
     * no such call, the Intent is dropped and false is returned.
     */
    public boolean setImageIntentData(Intent intent){
        if (imageHelper != null){
            imageHelper.setIntentData(intent);
            return true;
        }
        return false;
    }

    /**
     * Serves both openMediaGallery and openMediaGalleryCameraX, whichever assigned mediaHelper
     * last.
     */
    public boolean setMediaIntentData(Intent intent){
        if (mediaHelper != null){
            mediaHelper.setIntentData(intent);
            return true;
        }
        return false;
    }

    /**
     * The video helper may come from takeVideo or from a direct initCameraVideoHelper call.
     */
    public boolean setVideoCameraData(Intent intent){
        if (cameraVideoHelper != null){
            cameraVideoHelper.setIntentData(intent);
            return true;
        }
        return false;
    }

    public boolean setVideoIntentData(Intent intent){
        if (videoHelper != null){
            videoHelper.setIntentData(intent);
            return true;
        }
        return false;
    }

    /**
     * Uses the existing helper without creating one, so a recording call, a size query or a stop
     * call must have run before this.
     */
    public void startAudioRecordedPlayback(AudioRecordListener audioRecordListener){
        audioRecordHelper.addListener(audioRecordListener);
        audioRecordHelper.startPlaying();
    }

    public void startAudioRecording(String audioFileName, AudioRecordListener audioRecordListener){
        // The file name is used only when the helper is first created. Once a helper exists, later
        // calls keep its original file name and ignore this argument.
        if (audioRecordHelper == null){
            audioRecordHelper  = new AudioRecordHelper(audioFileName);
        }

        audioRecordHelper.addListener(audioRecordListener);
        audioRecordHelper.startRecording();
    }

    /**
     * Like starting playback, this relies on a helper that already exists.
     */
    public void stopAudioRecordedPlayback(AudioRecordListener audioRecordListener){
        audioRecordHelper.addListener(audioRecordListener);
        audioRecordHelper.stopPlaying();
    }

    public long stopAudioRecording(AudioRecordListener audioRecordListener){
        // Creates a default helper if none exists, so stopping before any start still gets its
        // return value from that fresh helper.
        if (audioRecordHelper == null){
            audioRecordHelper  = new AudioRecordHelper();
        }

        audioRecordHelper.addListener(audioRecordListener);
        return audioRecordHelper.stopRecording();
    }

    /**
     * Asks only for WRITE_EXTERNAL_STORAGE. The CameraX variant below also asks for CAMERA but
     * otherwise builds and starts the same CameraImageHelper.
     */
    public boolean takePicture(Activity activity, ImagePickerCallback imagePickerCallback){
        boolean allPermissionGranted = PermissionHelper.getInstance().askAndRequestPermission(
                activity, REQUEST_CODE_TAKE_PICTURE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        );

        if (allPermissionGranted){
            cameraImageHelper = new CameraImageHelper(activity, imagePickerCallback);
            cameraImageHelper.takePicture();
            return  true;
        }

        return false;
    }

    public boolean takePictureCameraX(Activity activity, ImagePickerCallback imagePickerCallback){
        // Both permissions must be reported as granted, under REQUEST_CODE_TAKE_PICTURE, before
        // the camera helper is built.
        boolean allPermissionGranted = PermissionHelper.getInstance().askAndRequestPermission(
                activity, REQUEST_CODE_TAKE_PICTURE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
        );

        if (allPermissionGranted){
            cameraImageHelper = new CameraImageHelper(activity, imagePickerCallback);
            cameraImageHelper.takePicture();
            return  true;
        }

        return false;
    }

    public boolean takeVideo(Activity activity, VideoPickerCallback videoPickerCallback){
        // Requests only the CAMERA permission, under REQUEST_CODE_RECORD_VIDEO.
        boolean allPermissionGranted = PermissionHelper.getInstance().askAndRequestPermission(
                activity, REQUEST_CODE_RECORD_VIDEO, Manifest.permission.CAMERA
        );

        if (allPermissionGranted){
            // Goes through initCameraVideoHelper, so getCameraVideoHelper and setVideoCameraData
            // already see the new helper when recording starts.
            initCameraVideoHelper(activity, videoPickerCallback);
            cameraVideoHelper.recordVideo();
            return  true;
        }

        return false;
    }


}
