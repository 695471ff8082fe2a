/*
 * Converts between JSON object text and String-keyed maps through one shared Gson instance.
 * docBodyMapToJSON first copies the map without the keys that begin with an underscore, then
 * serialises the copy.
 */
package de.pelrivo.webapp.library.web.webbridge.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON text to maps and back. Parsed numbers come back as Double, arrays as ArrayList and
 * objects as maps.
 */
public final class JSONUtils {

    /**
     * HTML escaping is off, so characters such as <, > and & are written as they are instead of as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * The anonymous TypeToken subclass keeps the generic Map<String, Object> type, which a plain
     * Map.class would lose.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    private JSONUtils() {
    }

    /**
     * JSONToMap
     * @param json a JSON object
     * @return its map, null for null or empty text
     * @throws com.google.gson.JsonParseException when the text is no JSON object
     */
    public static Map<String, Object> JSONToMap(String json) {
        return GSON.fromJson(json, MAP_TYPE);
    }

    /**
     * mapToJSON
     * @param map any map of JSON values
     * @return the JSON object text
     */
    public static String mapToJSON(Map<String, ?> map) {
        return GSON.toJson(map);
    }

    /**
     * docBodyMapToJSON: the JSON of a document body, without the keys starting with "_"
     * (reserved for the store's own fields such as _id and _rev).
     * @param map document fields
     * @return the JSON object text
     */
    public static String docBodyMapToJSON(Map<String, ?> map) {
        // LinkedHashMap keeps the input's iteration order in the written JSON.
        Map<String, Object> body = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // Null keys are dropped too, and checking for null first keeps startsWith from
            // throwing.
            if (entry.getKey() != null && !entry.getKey().startsWith("_")) {
                body.put(entry.getKey(), entry.getValue());
            }
        }
        return GSON.toJson(body);
    }
}
