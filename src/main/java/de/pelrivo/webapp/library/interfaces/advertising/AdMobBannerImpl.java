/*
 * Holds no state, and every instance answers the same, so callers may create or share instances
 * freely.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

/**
 * No-op implementation: the app shows no banners, so isAppSupportedAdMob always returns false.
 */
public class AdMobBannerImpl implements AdMobBanner {
    @Override
    public boolean isAppSupportedAdMob() {
        return false;
    }
}
