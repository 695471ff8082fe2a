package de.pelrivo.webapp.library;

/**
 * Empty placeholder class.
 */
public final class LibraryPlaceholderA {
}
