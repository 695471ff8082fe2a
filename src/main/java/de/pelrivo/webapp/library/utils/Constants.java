/*
 * Holds the three document store names. SyncManager also appends the first two to the sync server
 * URL as request paths, so changing them changes the endpoints queried.
 */
package de.pelrivo.webapp.library.utils;

/**
 * Fixed names shared by the library: the document store names.
 */
public final class Constants {

    /**
     * Synced config and content (baseCfg, live stream configs, streams).
     */
    public static final String DATA_FILES_STORE_NAME = "data_files";
    /**
     * Synced images, kept as attachments of documents named by image id.
     */
    public static final String IMAGES_STORE_NAME = "images";
    /**
     * The web app's own data: local documents, configs, downloads, playback positions.
     */
    public static final String LOCAL_DATA_STORE_NAME = "local_data";

    /**
     * Private so this holder of constants cannot be instantiated.
     */
    private Constants() {
    }
}
