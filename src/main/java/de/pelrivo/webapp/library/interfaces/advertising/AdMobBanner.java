/*
 * Implementations report through isAppSupportedAdMob whether the app supports AdMob banner ads at
 * all.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

/**
 * Contract for banner ads. The ad bridge commands answer "not implemented" while
 * isAppSupportedAdMob is false.
 */
public interface AdMobBanner {
    final String TAG = "AdMobBanner";

    public boolean isAppSupportedAdMob();
}
