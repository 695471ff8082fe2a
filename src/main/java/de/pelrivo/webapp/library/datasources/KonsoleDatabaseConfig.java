package de.pelrivo.webapp.library.datasources;

/**
 * The library's default document store configuration.
 */
public class KonsoleDatabaseConfig extends DatabaseConfig {
}
