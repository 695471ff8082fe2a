/*
 * Exposes the local document store to the web bridge: handleSubCommand routes lower-cased call
 * names to methods that read, write or delete config entries keyed by k and documents keyed by id,
 * all through DocumentStoreManager.getLocalDataStore(). Every method builds a fresh response map.
 * An empty map means success, writes add doc_id, and reads copy the store's result in. Failures
 * carry an error string: 400 for bad input, 404 for no data, or 500 when a delete reports failure.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LocalDataCommands extends SubCommandInterface {

    @Override
    public Map<String, Object> handleSubCommand(String apiCall, Map<String, Object> config) {
        switch (apiCall.toLowerCase()) {
            case "getconfig":  // get Config Entry: k
                return getConfig(config);
            case "setconfig":  // set Config Entry (k, v)
                return setConfig(config);
            case "delconfig":  // delete Config Entry: k
                return deleteConfig(config);
            case "getdata":  // get DB Data
                return getData(config);
            case "setdoc":  // Add/Change Doc: id
                return setDoc(config);
            case "getdoc":  // Get Doc: id
                return getDoc(config);
            case "getdocs":  // Get Docs: id
                return getDocs(config);
            case "deldoc":  // Delete Doc: id
                return deleteDocument(config);
            case "deldocs":  // Delete Docs: ids
                return deleteDocs(config);
            default:
                return getResponseNotFound(apiCall);
        }
    }


    /**
     * A null or empty config and a config without k both answer 400; a store delete that returns
     * false answers 500, and success leaves the map empty.
     */
    private Map<String, Object> deleteConfig(Map<String, Object> config) {
        Map<String, Object> response = new HashMap<>();

        // Check for necessary parameters
        if (config != null && config.size() > 0) {
            if (!config.containsKey("k")) {
                response.put("error", String.valueOf(400));
                return response;
            }
            // Delete Data from LocalDB
            boolean configDeleted = DocumentStoreManager.getLocalDataStore().delConfig(convertToString(config.get("k")));
            if (!configDeleted) response.put("error", String.valueOf(500));
        }
        else response.put("error", String.valueOf(400));
        return response;
    }


    /**
     * Delegates unchanged, so deldoc follows deleteDocumentById's 400 and 500 rules.
     */
    private Map<String, Object> deleteDocument(Map<String, Object> config) {
        return deleteDocumentById(config);
    }


    /**
     * A missing or non-List ids answers 400, and an empty list succeeds with nothing done. The
     * results of the individual deleteData calls are not checked, so the response stays empty even
     * if some deletion fails.
     */
    private Map<String, Object> deleteDocs(Map<String, Object> config) {
        Map<String, Object> response = new HashMap<>();

        // Check for necessary parameters
        if (config.containsKey("ids") && config.get("ids") instanceof List) {

            List<String> ids = (List<String>) config.get("ids");
            if (ids != null && ids.size() > 0) {
                // delete the given ids from local DB
                for (String id : ids) {
                    DocumentStoreManager.getLocalDataStore().deleteData(id);
                }
            }
        }
        else response.put("error", String.valueOf(400));
        return response;
    }


    private Map<String, Object> deleteDocumentById(Map<String, Object> config) {
        Map<String, Object> response = new HashMap<>();

        // Check for necessary parameters
        if (config != null && config.size() > 0) {
            if (!config.containsKey("id")) {
                response.put("error", String.valueOf(400));
                return response;
            }
            boolean docDeleted = DocumentStoreManager.getLocalDataStore().deleteData(convertToString(config.get("id")));
            if (!docDeleted) response.put("error", String.valueOf(500));
        }
        else response.put("error", String.valueOf(400));
        return response;
    }

    /**
     * Only the first row of the store's result is copied into the response; a null result answers
     * 404 and a missing k answers 400.
     */
    private Map<String, Object> getConfig(Map<String, Object> config) {
        Map<String, Object> response = new HashMap<>();

        // Check for necessary parameters
        if (config.containsKey("k")) {
            List<Map<String, Object>> resultset = DocumentStoreManager.getLocalDataStore().getConfig(convertToString(config.get("k")));
            // If there is data, return it as a map, else return an error:
            if (resultset != null) {
                response.putAll(resultset.get(0));
            } else {
                response.put("error", String.valueOf(404));
            }
        }
        else response.put("error", String.valueOf(400));
        return response;
    }


    /**
     * typ takes precedence over qry, so a qry map is ignored whenever typ is present; with neither
     * key, result stays null and the call answers 404.
     */
    private Map<String, Object> getData(Map<String, Object> config) {
        Map<String, Object> response = new HashMap<>();
        long skip = 0;  // default is 0, so we can skip extra check in the db methods
        long limit = 0;

        if (config.containsKey("skip")) skip = convertToLong(config.get("skip"), 0);
        if (config.containsKey("limit")) limit = convertToLong(config.get("limit"), 0);
        List<Map<String, Object>> list = null; // List of Results
        ArrayList<String> sort = null;
        // sort must be an ArrayList for this cast; its elements are passed to the store without
        // further checks.
        if (config.containsKey("sort")) sort = (ArrayList<String>) config.get("sort");
        Map<String, Object> result = null;  // Result from local db

        if (config.containsKey("typ")) {
            result = DocumentStoreManager.getLocalDataStore().getData(convertToString(config.get("typ")), skip, limit, sort);
        }
        else if (config.containsKey("qry") && config.get("qry") instanceof Map<?,?>) {
            result = DocumentStoreManager.getLocalDataStore().queryData((Map<String, Object>) config.get("qry"), skip, limit, sort);
        }

        // Check result for errors
        if (result == null) {
            response.put("error", String.valueOf(404));
            return response;
        }

        // A result whose data is absent, not a List, or empty answers 404; otherwise every key of
        // the result, not just data, is copied into the response.
        if (result.get("data") instanceof List<?>) list = (List<Map<String, Object>>) result.get("data");

        // If there is data, return it as a map, else return an error:
        if (list != null && list.size() > 0) {
            response.putAll(result);
        } else {
            response.put("error", String.valueOf(404));
        }
        return response;
    }


    /**
     * The whole config, k included, is serialized as the stored body, and checkAndInsertData
     * receives the field name k and its value; a null or empty returned id answers 400.
     */
    private Map<String, Object> setConfig(Map<String, Object> config) {
        Map<String, Object> response = new HashMap<>();

        // Check for necessary parameters
        if (config != null && config.size() > 0) {
            // Create json with given data
            String jsonData = JSONUtils.docBodyMapToJSON(config);
            // Add Data to LocalDB
            String docId = DocumentStoreManager.getLocalDataStore().checkAndInsertData(jsonData, "k", convertToString(config.get("k")));
            // Check if data was inserted in the local database
            if (StringUtils.isNotEmpty(docId)) {
                response.put("doc_id", docId);
            } else {
                response.put("error", String.valueOf(400));
            }
        }
        else response.put("error", String.valueOf(400));
        return response;
    }

    /**
     * Requires id; the full config, id included, is serialized and stored under that id through
     * insertData, and the returned id is echoed back as doc_id.
     */
    private Map<String, Object> setDoc(Map<String, Object> config) {

        Map<String, Object> response = new HashMap<>();

        // Check for necessary parameters
        if (config != null && config.size() > 0) {
            if (!config.containsKey("id")) {
                response.put("error", String.valueOf(400));
                return response;
            }

            // Create json with given data
            String jsonData = JSONUtils.docBodyMapToJSON(config);
            // Add Data to LocalDB
            String docId = DocumentStoreManager.getLocalDataStore().insertData(jsonData, convertToString(config.get("id")));  // writes data with given id
            // Check if data was inserted in the local database
            if (StringUtils.isNotEmpty(docId)) {
                response.put("doc_id", docId);
            } else {
                response.put("error", String.valueOf(400));
            }
        }
        else response.put("error", String.valueOf(400));
        return response;
    }


    /**
     * A null or empty result from getDoc answers 404, and a missing id answers 400.
     */
    private Map<String, Object> getDoc(Map<String, Object> config) {
        Map<String, Object> response = new HashMap<>();

        // Check for necessary parameters
        if (config.containsKey("id")) {
            Map<String, Object> result = DocumentStoreManager.getLocalDataStore().getDoc(convertToString(config.get("id")));  // get data from local db
            // If there is data, return it as a map, else return an error:
            if (result != null && result.size() > 0) {
                response.putAll(result);
            }
            else {
                response.put("error", String.valueOf(404));
            }
        }
        else response.put("error", String.valueOf(400));
        return response;
    }


    /**
     * Here id must hold a List of ids, cast without checking. A result whose data list is missing
     * or empty answers 404; otherwise the whole result map is returned.
     */
    private Map<String, Object> getDocs(Map<String, Object> config) {
        Map<String, Object> response = new HashMap<>();

        List<Map<String, Object>> list = null;
        // Check for necessary parameters
        if (config.containsKey("id")) {
            Map<String, Object> result = DocumentStoreManager.getLocalDataStore().getDocs((List<String>) config.get("id"));  // get data from local db
            if (result != null && result.get("data") instanceof List<?>) list = (List<Map<String, Object>>) result.get("data");
            // If there is data, return it as a map, else return an error:
            if (list != null && list.size() > 0) {
                response.putAll(result);
            }
            else {
                response.put("error", String.valueOf(404));
            }
        }
        else response.put("error", String.valueOf(400));
        return response;

    }

}
