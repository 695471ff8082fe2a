package de.pelrivo.webapp.library.utils;

/**
 * Resource helper of the library. Each app supplies its own subclass through
 * Application.getResourceHelperInternal; the base application keeps the one it gets.
 */
public class ResourceHelper {
}
