/*
 * Static accessors over a DatabaseConfig that never read it: the reset, init and apply methods
 * have empty bodies, and each getter returns a fixed constant.
 */
package app.settings.database;

import android.content.Context;

import de.pelrivo.webapp.library.datasources.DatabaseConfig;

public final class DatabaseConfigHelper {
    public static void resetConfig(DatabaseConfig dbCfg) {}

    public static void initDataSources(DatabaseConfig dbCfg, Context ctx) {}

    public static void applyConfig(DatabaseConfig dbCfg, Context ctx) {}

    /**
     * Cache is always reported on and offline mode always off, whatever config is passed.
     */
    public static boolean isCacheEnabled(DatabaseConfig cfg) { return true; }

    public static String getLocalDataDir(DatabaseConfig cfg) { return "local_data"; }

    public static String getDataFilesDir(DatabaseConfig cfg) { return "data_files"; }

    public static String getImagesDir(DatabaseConfig cfg) { return "images"; }

    /**
     * Returns null instead of a path, so a caller that joins it with the directory names above
     * must check for null first.
     */
    public static String getBasePath(DatabaseConfig cfg) { return null; }

    public static boolean isOfflineMode(DatabaseConfig cfg) { return false; }
}
