package de.pelrivo.radio1.utils;

/**
 * radio1's resource helper, handed to the library by Application.getResourceHelperInternal.
 */
public class ResourceHelper extends de.pelrivo.webapp.library.utils.ResourceHelper {
}
