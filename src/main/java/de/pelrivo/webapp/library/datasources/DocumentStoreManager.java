/*
 * Creates and hands out the app's three document stores as static singletons, each a separate
 * SQLite file in the one folder from Utils.getCloudantStoreFile. init must run before the getters,
 * which return null until then; initLocalDocumentStore can also run alone to reopen just the local
 * store. Every method locks the class, so a getter never sees a store half assigned by a
 * concurrent init.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.Context;

import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;

/**
 * Holds the app's open document stores: the local data store (the web app's own data), the
 * synced data-files store and the synced images store, all in Utils.getCloudantStoreFile.
 */
public final class DocumentStoreManager {

    private static LocalDocumentStore sLocalDataStore;
    private static SyncDocumentStore sFileDataStore;
    private static SyncDocumentStore sImagesStore;

    private DocumentStoreManager() {
    }

    /**
     * init: opens all stores.
     * @param context any context
     */
    public static synchronized void init(Context context) {
        // Calling init again builds new store objects, but LocalDocumentStore reuses the
        // connection that is still open for each file.
        initLocalDocumentStore(context);
        File directory = Utils.getCloudantStoreFile(context);
        sFileDataStore = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME, directory);
        sImagesStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, directory);
    }

    /**
     * initLocalDocumentStore: opens (creating if needed) the local data store.
     * @param context any context
     */
    public static synchronized void initLocalDocumentStore(Context context) {
        sLocalDataStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, Utils.getCloudantStoreFile(context));
    }

    public static synchronized LocalDocumentStore getLocalDataStore() {
        return sLocalDataStore;
    }

    public static synchronized SyncDocumentStore getFileDataStore() {
        return sFileDataStore;
    }

    public static synchronized SyncDocumentStore getImagesStore() {
        return sImagesStore;
    }
}
