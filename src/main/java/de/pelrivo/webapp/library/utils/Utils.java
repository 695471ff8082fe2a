/*
 * Gathers unrelated static helpers: a free-space check before downloads, a Google Play Services
 * probe and the path of the document store folder under the app's files directory. It also offers
 * an MD5 hex digest of a string and the current Unix time in seconds.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small static helpers of the library.
 */
public final class Utils {

    /**
     * Folder name under the app's files directory.
     */
    private static final String STORE_DIR = "documentstores";
    /** free space a download needs at least (50 MB) */
    private static final long MIN_FREE_BYTES_FOR_DOWNLOAD = 50L * 1024L * 1024L;

    private Utils() {
    }

    /**
     * checkDeviceMemory
     * @param context any context
     * @return false when the app's storage has less than MIN_FREE_BYTES_FOR_DOWNLOAD free for a download
     */
    public static boolean checkDeviceMemory(Context context) {
        // getUsableSpace counts only bytes this app may write. 50 MB is 52,428,800 bytes, so
        // 52,428,799 usable bytes give false.
        return context.getApplicationContext().getFilesDir().getUsableSpace() >= MIN_FREE_BYTES_FOR_DOWNLOAD;
    }

    /**
     * isPlayServicesAvailable
     * @param context any context
     * @return true when Google Play Services is installed in a usable version on the device
     */
    public static boolean isPlayServicesAvailable(Context context) {
        // Any result other than SUCCESS, such as an update being required or the service being
        // disabled, counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * getCloudantStoreFile
     * @param context any context
     * @return the folder that holds one database per document store name (LocalDocumentStore
     * creates it when it opens a database)
     */
    public static File getCloudantStoreFile(Context context) {
        // Only builds the path; the folder is not created here.
        return new File(context.getApplicationContext().getFilesDir(), STORE_DIR);
    }

    /**
     * convertUrlToMD5
     * @param url any string
     * @return lower case hex MD5 of the UTF-8 bytes (32 chars), "" for null
     */
    public static String convertUrlToMD5(String url) {
        if (url == null) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // UTF-8 is fixed so the hash does not depend on the platform's default charset.
            byte[] digest = md.digest(url.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as a positive number, and %032x pads leading zeros; a
            // digest starting with byte 0x0a still starts with 0a.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch only satisfies the checked
            // exception.
            return "";
        }
    }

    /**
     * getUnixTimestamp
     * @return seconds since the epoch
     */
    public static long getUnixTimestamp() {
        // Integer division truncates, e.g. 1,999 ms gives 1 second.
        return System.currentTimeMillis() / 1000L;
    }
}
