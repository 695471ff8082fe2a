/*
 * Adds attachment storage to LocalDocumentStore for stores whose whole content is swapped in from
 * outside. replaceContent writes documents and their bytes in one transaction, and
 * getAttachmentFromDoc reads the bytes back wrapped as a Cloudant sync Attachment. It shares the
 * docs table and the connection with the inherited query methods, which see the new content once
 * the transaction ends.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.UnsavedStreamAttachment;

import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A document store whose content comes from the sync server (see SyncManager): the app reads it,
 * a pull replaces it. Documents may carry one attachment (the images store keeps each image so).
 */
public class SyncDocumentStore extends LocalDocumentStore {

    public SyncDocumentStore(String storeName, File directory) {
        super(storeName, directory);
    }

    /**
     * getAttachmentFromDoc
     * @param id document id
     * @return the document's attachment, whose stream gives the stored bytes; null when missing
     */
    public Attachment getAttachmentFromDoc(String id) {
        try (Cursor cursor = mDatabase.rawQuery("SELECT content_type, data FROM attachments WHERE doc_id = ?",
                new String[]{String.valueOf(id)})) {
            if (cursor.moveToFirst()) {
                // The whole blob is read into memory and served from a ByteArrayInputStream;
                // column 0 is the content type and column 1 the bytes.
                return new UnsavedStreamAttachment(new ByteArrayInputStream(cursor.getBlob(1)), cursor.getString(0));
            }
        }
        return null;
    }

    /**
     * replaceContent: makes the pulled documents (and their attachments) the store's whole
     * content, in one transaction; on an error the store keeps its content.
     * @param docs documents, each with an "id"
     * @param attachmentData attachment bytes by document id (may lack ids)
     * @param contentTypes attachment content types by document id
     * @return true when written
     */
    public boolean replaceContent(List<Map<String, Object>> docs, Map<String, byte[]> attachmentData, Map<String, String> contentTypes) {
        // Everything up to endTransaction is one transaction: endTransaction commits only if
        // setTransactionSuccessful ran, otherwise it rolls back the deletes too.
        mDatabase.beginTransaction();
        try {
            mDatabase.delete("attachments", null, null);
            mDatabase.delete("docs", null, null);
            for (Map<String, Object> doc : docs) {
                String id = String.valueOf(doc.get("id"));
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("body", JSONUtils.mapToJSON(doc));
                // insertOrThrow fails on a duplicate id in docs, which rolls back the whole
                // replacement; a document without "id" is stored under the id "null".
                mDatabase.insertOrThrow("docs", null, values);
                byte[] data = attachmentData.get(id);
                // Bytes without a matching document are never written, and a missing content type
                // is stored as null.
                if (data != null) {
                    ContentValues attachment = new ContentValues();
                    attachment.put("doc_id", id);
                    attachment.put("content_type", contentTypes.get(id));
                    attachment.put("data", data);
                    mDatabase.insertOrThrow("attachments", null, attachment);
                }
            }
            mDatabase.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            mDatabase.endTransaction();
        }
    }
}
