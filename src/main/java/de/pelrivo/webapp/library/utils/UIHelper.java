package de.pelrivo.webapp.library.utils;

/**
 * UI helper of the library. Each app supplies its own subclass through
 * Application.getUiHelperInternal; the base application keeps the one it gets.
 */
public class UIHelper {
}
