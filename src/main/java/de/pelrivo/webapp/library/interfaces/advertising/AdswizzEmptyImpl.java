package de.pelrivo.webapp.library.interfaces.advertising;

/**
 * No-op implementation of AdswizzInterface for apps without Adswizz ads.
 */
public class AdswizzEmptyImpl implements AdswizzInterface {
}
