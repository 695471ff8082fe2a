/*
 * Declares only the TAG constant, which implementers such as AdswizzEmptyImpl inherit.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

/**
 * Contract for the Adswizz ad integration, switched by app.ads.adswizz.AdswizzControl.
 */
public interface AdswizzInterface {
    final String TAG = "Adswizz";
}
