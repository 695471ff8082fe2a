/*
 * Declares only the TAG constant, which is implicitly public static final, for implementers.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

/**
 * Contract for the Adswizz SDK itself. Nothing in the app calls into it yet.
 */
public interface Adswizz {
    final String TAG = "AdswizzSDK";
}
