/*
 * Serves read requests for single documents, document lists, queried data and configs from the
 * file-backed document store. handleSubCommand lowercases the name and dispatches. Each fetch
 * answers synchronously: it copies the store's result map into the response, or puts "error" as a
 * string, "400" when a required key is missing and "404" when nothing was found. The two stream
 * commands never touch the store.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCommands extends SubCommandInterface {
    @Override
    public Map<String, Object> handleSubCommand(String subcommand, Map<String, Object> data) {
        Map<String, Object> response;
        switch (subcommand.toLowerCase()) {
            case "getdoc":
                response = fetchDoc(data);
                break;
            case "getdocs":
                response = fetchDocs(data);
                break;
            case "getdata":
                response = fetchData(data);
                break;
            case "getstream":
                response = fetchStream(data);
                break;
            case "getstreams":
                response = fetchStreams(data);
                break;
            case "getconfig":
                response = fetchConfig(data);
                break;

            default:
                response = getResponseNotFound(subcommand);
                break;
        }
        return response;
    }


    /**
     * fetch a config from the document store
     *
     * @param data parameters
     * @return response body
     */
    private Map<String, Object> fetchConfig(Map<String, Object> data) {
        // Requires "k". A null result gives 404; otherwise only the first map in the returned list
        // is copied into the response.
        Map<String, Object> response = new HashMap<>();
        if (data.containsKey("k")) {
            String configName = convertToString(data.get("k"));
            List<Map<String, Object>> content = DocumentStoreManager.getFileDataStore().getConfig(configName);

            if (content != null) {
                response.putAll(content.get(0));
            } else {
                response.put("error", String.valueOf(404));
            }
        } else {
            response.put("error", String.valueOf(400));
        }

        return response;
    }


    /**
     * fetch Documents from the document store
     *
     * @param data parameters
     * @return response body
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> fetchData(Map<String, Object> data) {
        Map<String, Object> response = new HashMap<>();
        // skip and limit default to 0 and are converted with a fallback of 0, so an unreadable
        // value is the same as leaving the key out. The 0 is passed to the store unchanged.
        long skip = 0;
        long limit = 0;
        ArrayList<String> sorted = null;
        Map<String, Object> content;
        List<Map<String, Object>> jsonDataList;

        if (data.containsKey("skip")) {
            skip = convertToLong(data.get("skip"), 0);
        }

        if (data.containsKey("limit")) {
            limit = convertToLong(data.get("limit"), 0);
        }

        if (data.containsKey("sort")) {
            sorted = (ArrayList) data.get("sort");
        }

        // "typ" takes precedence over "qry": when both are given only the type lookup runs. With
        // neither, or with a qry that isn't a map, content stays null and the answer is 404, not
        // 400.
        if (data.containsKey("typ")) {
            String typ = convertToString(data.get("typ"));
            content = DocumentStoreManager.getFileDataStore().getData(typ, skip, limit, sorted);
        } else if (data.containsKey("qry") && data.get("qry") instanceof Map) {
            Map<String, Object> query = (Map<String, Object>) data.get("qry");
            content = DocumentStoreManager.getFileDataStore().queryData(query, skip, limit, sorted);
        } else {
            content = null;
        }

        if (content != null) {
            // Success needs a non-empty list under "data". Only then is the whole result map
            // copied, including any other fields the store added, such as paging data. A result
            // whose data list is empty or missing reads as 404.
            jsonDataList = content.get("data") instanceof List ? (List<Map<String, Object>>) content.get("data") : null;
        } else {
            jsonDataList = null;
        }


        if (jsonDataList != null && jsonDataList.size() > 0) {
            response.putAll(content);
        } else {
            response.put("error", String.valueOf(404));
        }
        return response;
    }


    /**
     * fetch Single Document from the document store
     *
     * @param data parameters
     * @return response body
     */
    private Map<String, Object> fetchDoc(Map<String, Object> data) {
        Map<String, Object> response = new HashMap<>();
        if (data.containsKey("id")) {
            String docId = convertToString(data.get("id"));
            Map<String, Object> doc = DocumentStoreManager.getFileDataStore().getDoc(docId);
            // A null or empty document gives 404. Otherwise the document's own fields become the
            // top-level fields of the response.
            if (doc != null && doc.size() > 0) {
                response.putAll(doc);
            } else {
                response.put("error", String.valueOf(404));
            }
        } else {
            response.put("error", String.valueOf(400));
        }

        return response;
    }

    /**
     * fetch Multiple Documents from the document store
     *
     * @param data parameters
     * @return response body
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> fetchDocs(Map<String, Object> data) {
        Map<String, Object> response = new HashMap<>();
        if (data.containsKey("id")) {
            // The "id" value is handed to getDocs as a list of ids. The same rule as fetchData
            // applies: only a non-empty "data" list counts as found, and anything else is 404.
            List<String> ids = (List<String>) data.get("id");
            Map<String, Object> docs = DocumentStoreManager.getFileDataStore().getDocs(ids);
            List<Map<String, Object>> jsonDataList = (docs != null && docs.get("data") instanceof List) ? (List<Map<String, Object>>) docs.get("data") : null;
            if (jsonDataList != null && jsonDataList.size() > 0) {
                response.putAll(docs);
            } else {
                response.put("error", String.valueOf(404));
            }
        } else {
            response.put("error", String.valueOf(400));
        }

        return response;
    }

    /**
     * Fetch a BinaryData Stream; not implemented, always reports success
     *
     * @param data parameters
     * @return response body
     */
    private Map<String, Object> fetchStream(Map<String, Object> data) {
        return getResponseSuccessful();
    }

    /**
     * Download List of Streams; not implemented, always reports success
     *
     * @param data parameters
     * @return response body
     */
    private Map<String, Object> fetchStreams(Map<String, Object> data) {
        return getResponseSuccessful();
    }


}
