/*
 * One Robolectric test drives the "localdata" bridge commands of a started MainActivity and parses
 * each JSON answer into a map. Its steps build on each other in order: e1 to e3 are written and
 * read, a config is set twice and then deleted, and the documents are deleted. The closing error
 * checks rely on those deletions.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.pelrivo.radio1.MainActivity;
import de.pelrivo.webapp.library.web.webbridge.WebBridge;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The localdata bridge commands, as the web app calls them after the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataCommandsTest {

    private WebBridge bridge;

    /**
     * bridge must be set before this is called, and the test assigns it at its start.
     */
    private Map<String, Object> call(String sub, String json) {
        return JSONUtils.JSONToMap(bridge.call("localdata", sub, json));
    }

    private static List<Object> ids(Map<String, Object> response) {
        List<Object> ids = new ArrayList<>();
        for (Object doc : (List<?>) response.get("data")) {
            ids.add(((Map<?, ?>) doc).get("id"));
        }
        return ids;
    }

    @Test
    public void localDataCommands() {
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getWebBridge();

        // documents
        assertEquals("e1", call("setdoc", "{\"id\":\"e1\",\"typ\":\"ep\",\"n\":2}").get("doc_id"));
        call("setdoc", "{\"id\":\"e2\",\"typ\":\"ep\",\"n\":1}");
        call("setdoc", "{\"id\":\"e3\",\"typ\":\"ep\",\"n\":3}");
        // The number written as 2 comes back as the Double 2.0.
        assertEquals(2.0, call("getdoc", "{\"id\":\"e1\"}").get("n"));
        // The unknown id x is skipped, and the rest keep the requested order.
        assertEquals(List.of("e3", "e1"), ids(call("getdocs", "{\"id\":[\"e3\",\"x\",\"e1\"]}")));

        // getdata by typ and by qry, with sort, skip and limit
        assertEquals(List.of("e3", "e1"),
                ids(call("getdata", "{\"typ\":\"ep\",\"sort\":[{\"n\":\"desc\"}],\"limit\":2}")));
        // n ascending is e2, e1, e3, and skip 1 drops e2. The call above, with n descending and
        // limit 2, keeps e3 and e1.
        assertEquals(List.of("e1", "e3"),
                ids(call("getdata", "{\"qry\":{\"typ\":\"ep\"},\"sort\":[{\"n\":\"asc\"}],\"skip\":1}")));
        assertEquals(List.of("e2"), ids(call("getdata", "{\"qry\":{\"n\":1}}")));

        // configs: a second setconfig of the same k updates the same document
        String id = (String) call("setconfig", "{\"k\":\"vol\",\"v\":\"low\"}").get("doc_id");
        assertEquals(id, call("setconfig", "{\"k\":\"vol\",\"v\":\"high\"}").get("doc_id"));
        assertEquals("high", call("getconfig", "{\"k\":\"vol\"}").get("v"));
        // Success shows only as the absence of an error key.
        assertFalse(call("delconfig", "{\"k\":\"vol\"}").containsKey("error"));
        assertEquals("404", call("getconfig", "{\"k\":\"vol\"}").get("error"));

        // deleting
        assertFalse(call("deldoc", "{\"id\":\"e1\"}").containsKey("error"));
        assertFalse(call("deldocs", "{\"ids\":[\"e2\",\"e3\"]}").containsKey("error"));
        // With no ep documents left, getdata answers 404, where LocalDocumentStore.getData gives
        // an empty list.
        assertEquals("404", call("getdata", "{\"typ\":\"ep\"}").get("error"));

        // error paths: 400 missing key, 404 nothing found, 500 failed delete
        assertEquals("400", call("setdoc", "{\"typ\":\"ep\"}").get("error"));
        assertEquals("400", call("getdoc", "{}").get("error"));
        assertEquals("400", call("deldocs", "{}").get("error"));
        assertEquals("404", call("getdoc", "{\"id\":\"e1\"}").get("error"));
        assertEquals("404", call("getdocs", "{\"id\":[\"e1\"]}").get("error"));
        // Deleting e1 again, or vol again on the next line, gives 500, not 404.
        assertEquals("500", call("deldoc", "{\"id\":\"e1\"}").get("error"));
        assertEquals("500", call("delconfig", "{\"k\":\"vol\"}").get("error"));
    }
}
