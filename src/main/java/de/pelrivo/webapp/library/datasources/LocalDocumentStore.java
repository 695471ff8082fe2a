/*
 * Keeps JSON documents in a SQLite table docs (id plus JSON body), with at most one attachment row
 * per document. Queries load and parse every body, then filter, sort and page in memory.
 * Connections are cached per absolute file path in a static map, so every store object for the
 * same file writes through one SQLiteDatabase. Read answers are wrapped as a map whose "data" key
 * holds the list, and dataList unwraps it for callers inside this class.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A document store: JSON documents with an "id", kept in one SQLite database per store name in
 * the given folder. Stores of the same name and folder share one connection.
 * Read answers carry parsed JSON: numbers as Double, arrays as ArrayList.
 */
public class LocalDocumentStore {

    /**
     * Open connections by absolute database path, guarded by synchronizing on this map itself.
     */
    private static final Map<String, SQLiteDatabase> sDatabases = new HashMap<>();

    protected final SQLiteDatabase mDatabase;

    /**
     * Opens (creating if needed) the store's database "&lt;storeName&gt;.sqlite" in directory.
     * @param storeName the store name
     * @param directory the folder of the stores
     */
    public LocalDocumentStore(String storeName, File directory) {
        mDatabase = openDatabase(new File(directory, storeName + ".sqlite"));
    }

    private static SQLiteDatabase openDatabase(File file) {
        synchronized (sDatabases) {
            String path = file.getAbsolutePath();
            SQLiteDatabase database = sDatabases.get(path);
            if (database == null || !database.isOpen()) {
                // connections to databases whose files were deleted (app data cleared) are closed
                Iterator<Map.Entry<String, SQLiteDatabase>> it = sDatabases.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, SQLiteDatabase> entry = it.next();
                    if (!new File(entry.getKey()).exists()) {
                        entry.getValue().close();
                        it.remove();
                    }
                }
                // The store folder may not exist yet on first start or after data was cleared, and
                // openOrCreateDatabase needs it.
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                database = SQLiteDatabase.openOrCreateDatabase(file, null);
                database.execSQL("CREATE TABLE IF NOT EXISTS docs (id TEXT PRIMARY KEY, body TEXT NOT NULL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS attachments (doc_id TEXT PRIMARY KEY, content_type TEXT, data BLOB NOT NULL)");
                sDatabases.put(path, database);
            }
            return database;
        }
    }

    /**
     * getDoc
     * @param id document id
     * @return the document, null when missing
     */
    public Map<String, Object> getDoc(String id) {
        // A null id becomes the text "null" through String.valueOf, so it looks up a document with
        // that id instead of failing.
        try (Cursor cursor = mDatabase.rawQuery("SELECT body FROM docs WHERE id = ?", new String[]{String.valueOf(id)})) {
            if (cursor.moveToFirst()) {
                return JSONUtils.JSONToMap(cursor.getString(0));
            }
        }
        return null;
    }

    /**
     * getDocs
     * @param ids document ids
     * @return {"data": [the documents found, in the order of ids]}
     */
    public Map<String, Object> getDocs(List<String> ids) {
        List<Map<String, Object>> docs = new ArrayList<>();
        if (ids != null) {
            // Ids missing from the store are skipped, so the list can be shorter than ids; a null
            // list gives an empty data list.
            for (Object id : ids) {
                Map<String, Object> doc = getDoc(String.valueOf(id));
                if (doc != null) {
                    docs.add(doc);
                }
            }
        }
        return dataResponse(docs);
    }

    /**
     * getData: the documents of one "typ".
     * @param typ value of the "typ" field
     * @param skip documents to skip, 0 for none
     * @param limit most documents to answer, 0 for all
     * @param sort list of {field: "asc"|"desc"} (a plain field name sorts ascending), may be null
     * @return {"data": [documents]}
     */
    public Map<String, Object> getData(String typ, long skip, long limit, List<?> sort) {
        Map<String, Object> selector = new HashMap<>();
        selector.put("typ", typ);
        return queryData(selector, skip, limit, sort);
    }

    /**
     * queryData without skip, limit or sort.
     */
    public Map<String, Object> queryData(Map<String, Object> selector) {
        return queryData(selector, 0, 0, null);
    }

    /**
     * queryData: the documents whose fields equal all values of the selector.
     * @return {"data": [documents]}
     */
    public Map<String, Object> queryData(Map<String, Object> selector, long skip, long limit, List<?> sort) {
        // Every document is loaded and parsed for each query; no index on body fields exists.
        List<Map<String, Object>> docs = new ArrayList<>();
        for (Map<String, Object> doc : allDocs()) {
            if (matches(doc, selector)) {
                docs.add(doc);
            }
        }
        // Without sort the matches keep rowid order from allDocs; Collections.sort is stable, so
        // documents that tie under the sort also keep that order.
        if (sort != null && !sort.isEmpty()) {
            Collections.sort(docs, comparator(sort));
        }
        // skip is clamped to 0..size, and a limit of 0 or less means no limit: with 10 matches,
        // skip 8 and limit 5 give from 8 and to min(13, 10) = 10, so two documents.
        int from = (int) Math.min(Math.max(skip, 0), docs.size());
        int to = limit > 0 ? (int) Math.min(from + limit, docs.size()) : docs.size();
        return dataResponse(new ArrayList<>(docs.subList(from, to)));
    }

    /**
     * getConfig
     * @param k config key (field "k")
     * @return the documents with that key, null when there is none
     */
    public List<Map<String, Object>> getConfig(String k) {
        Map<String, Object> selector = new HashMap<>();
        selector.put("k", k);
        List<Map<String, Object>> docs = dataList(queryData(selector));
        // Returns null rather than an empty list, which delConfig checks for.
        return docs.isEmpty() ? null : docs;
    }

    /**
     * insertData: writes the document under the given id, replacing a document of that id.
     * @param json document body (a JSON object)
     * @param id document id
     * @return the id, null when the body could not be written
     */
    public String insertData(String json, String id) {
        try {
            Map<String, Object> body = JSONUtils.JSONToMap(json);
            if (body == null || id == null) {
                return null;
            }
            // The id argument overwrites any "id" in the body, so the stored JSON and the id
            // column always agree.
            body.put("id", id);
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("body", JSONUtils.mapToJSON(body));
            // CONFLICT_REPLACE makes this an upsert: an existing row with the id is deleted and
            // the new one inserted, which moves the document to the end of rowid order.
            if (mDatabase.insertWithOnConflict("docs", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                return null;
            }
            return id;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * checkAndInsertData: updates the document whose field key equals value, or writes a new one
     * with a new id.
     * @return the document id, null when the body could not be written
     */
    public String checkAndInsertData(String json, String key, String value) {
        Map<String, Object> selector = new HashMap<>();
        selector.put(key, value);
        // The selector value is a String, so through sameValue it matches only string fields; a
        // numeric field holding 5.0 never equals "5".
        List<Map<String, Object>> found = dataList(queryData(selector));
        // Only the first match in rowid order is updated; further documents with the same value
        // stay as they are, and the new body replaces the old one whole.
        String id = found.isEmpty() ? UUID.randomUUID().toString() : String.valueOf(found.get(0).get("id"));
        return insertData(json, id);
    }

    /**
     * deleteData
     * @param id document id
     * @return true when a document was deleted
     */
    public boolean deleteData(String id) {
        // The attachment row goes first and is removed even when no document has the id; the
        // result reflects only the docs table.
        mDatabase.delete("attachments", "doc_id = ?", new String[]{String.valueOf(id)});
        return mDatabase.delete("docs", "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * delConfig: deletes the documents with the config key.
     * @return true when at least one document was deleted
     */
    public boolean delConfig(String k) {
        List<Map<String, Object>> docs = getConfig(k);
        boolean deleted = false;
        if (docs != null) {
            for (Map<String, Object> doc : docs) {
                // The non-short-circuit |= lets the loop delete every document instead of stopping
                // at the first success.
                deleted |= deleteData(String.valueOf(doc.get("id")));
            }
        }
        return deleted;
    }

    // ---- helpers ----

    protected List<Map<String, Object>> allDocs() {
        List<Map<String, Object>> docs = new ArrayList<>();
        try (Cursor cursor = mDatabase.rawQuery("SELECT body FROM docs ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                docs.add(JSONUtils.JSONToMap(cursor.getString(0)));
            }
        }
        return docs;
    }

    private static Map<String, Object> dataResponse(List<Map<String, Object>> docs) {
        Map<String, Object> response = new HashMap<>();
        response.put("data", docs);
        return response;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> dataList(Map<String, Object> response) {
        return (List<Map<String, Object>>) response.get("data");
    }

    /**
     * A null selector matches every document, and an empty one does too, since the loop has
     * nothing to reject.
     */
    private static boolean matches(Map<String, Object> doc, Map<String, Object> selector) {
        if (selector == null) {
            return true;
        }
        for (Map.Entry<String, Object> entry : selector.entrySet()) {
            // The field must be present: a selector value null matches a field that is present
            // with value null, not a missing one.
            if (!doc.containsKey(entry.getKey()) || !sameValue(doc.get(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameValue(Object a, Object b) {
        // Parsed JSON numbers are Double while selectors may hold Integer or Long, so numbers
        // compare by double value: selector 3 matches a stored 3.0.
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        // All other values need equals, so a number never matches its text form.
        return a == null ? b == null : a.equals(b);
    }

    private static Comparator<Map<String, Object>> comparator(List<?> sort) {
        return (a, b) -> {
            // Sort items are tried in list order until one gives a difference; within a map item,
            // its keys go in that map's own iteration order.
            for (Object item : sort) {
                if (item instanceof Map) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) item).entrySet()) {
                        int c = compareField(a, b, String.valueOf(entry.getKey()));
                        // Only the value "desc" (in any case) reverses; any other value, such as
                        // "asc", sorts ascending.
                        if ("desc".equalsIgnoreCase(String.valueOf(entry.getValue()))) {
                            c = -c;
                        }
                        if (c != 0) {
                            return c;
                        }
                    }
                } else if (item != null) {
                    int c = compareField(a, b, String.valueOf(item));
                    if (c != 0) {
                        return c;
                    }
                }
            }
            return 0;
        };
    }

    /**
     * Numbers compare by value, other values by their text; a missing field sorts first.
     */
    private static int compareField(Map<String, Object> a, Map<String, Object> b, String field) {
        Object x = a.get(field);
        Object y = b.get(field);
        if (x == null || y == null) {
            // Missing or null fields come before present ones when ascending, and after them when
            // "desc" flips the sign.
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Number && y instanceof Number) {
            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        }
        // Mixed types compare as text, so 10.0 against "9" compares "10.0" with "9" and sorts
        // first.
        return String.valueOf(x).compareTo(String.valueOf(y));
    }
}
