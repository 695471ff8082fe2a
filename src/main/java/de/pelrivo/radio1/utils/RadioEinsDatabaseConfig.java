package de.pelrivo.radio1.utils;

import de.pelrivo.webapp.library.datasources.KonsoleDatabaseConfig;

/**
 * The app's document store configuration: the library's default stores.
 */
public class RadioEinsDatabaseConfig extends KonsoleDatabaseConfig {
}
