package de.pelrivo.webapp.library.interfaces.advertising;

/**
 * No-op implementation of Adswizz.
 */
public class AdswizzImpl implements Adswizz {
}
