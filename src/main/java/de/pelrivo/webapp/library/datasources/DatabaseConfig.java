package de.pelrivo.webapp.library.datasources;

/**
 * The document store configuration an app's Application holds (getDatabaseConfig) and hands to
 * app.settings.database.DatabaseConfigHelper. The stores themselves are fixed: see
 * DocumentStoreManager.
 */
public abstract class DatabaseConfig {
}
