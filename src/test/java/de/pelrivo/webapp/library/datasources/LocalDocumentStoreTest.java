/*
 * Before each test the store gets four documents: b (typ t, n 2, c x), a (typ t, n 1, c y), c (typ
 * t, n 3, c x) and d (typ u, n 2). The helpers read the ids from a response's "data" list in order
 * and build sort specifications, so each assertion compares an exact id sequence.
 */
package de.pelrivo.webapp.library.datasources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import de.pelrivo.webapp.library.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's rules: selector match, sort, skip/limit, upsert by id and by key, missing documents. */
@RunWith(RobolectricTestRunner.class)
public class LocalDocumentStoreTest {

    private LocalDocumentStore store;

    @Before
    public void setUp() {
        store = new LocalDocumentStore("rules", Utils.getCloudantStoreFile(RuntimeEnvironment.getApplication()));
        store.insertData("{\"typ\":\"t\",\"n\":2,\"c\":\"x\"}", "b");
        store.insertData("{\"typ\":\"t\",\"n\":1,\"c\":\"y\"}", "a");
        store.insertData("{\"typ\":\"t\",\"n\":3,\"c\":\"x\"}", "c");
        store.insertData("{\"typ\":\"u\",\"n\":2}", "d");
    }

    private static List<Object> ids(Map<String, Object> response) {
        List<Object> ids = new ArrayList<>();
        for (Object doc : (List<?>) response.get("data")) {
            ids.add(((Map<?, ?>) doc).get("id"));
        }
        return ids;
    }

    /**
     * Alternating field and direction arguments become one single-entry map per key, so sort("c",
     * "asc", "n", "desc") gives [{c=asc}, {n=desc}].
     */
    private static List<Map<String, String>> sort(String... fieldsAndDirections) {
        List<Map<String, String>> sort = new ArrayList<>();
        for (int i = 0; i < fieldsAndDirections.length; i += 2) {
            sort.add(Collections.singletonMap(fieldsAndDirections[i], fieldsAndDirections[i + 1]));
        }
        return sort;
    }

    @Test
    public void selectorMatchesAllValuesNumbersByValue() {
        Map<String, Object> qry = new HashMap<>();
        qry.put("typ", "t");
        qry.put("c", "x");
        assertEquals(Arrays.asList("b", "c"), ids(store.queryData(qry)));
        // Stored numbers come back as Double, yet both 3.0 here and the Integer 2 below match.
        qry.put("n", 3.0);
        assertEquals(Collections.singletonList("c"), ids(store.queryData(qry)));
        // A key that no document has empties the result, since every entry of the selector must
        // match.
        qry.put("missing", "v");
        assertEquals(Collections.emptyList(), ids(store.queryData(qry)));
        assertEquals(Arrays.asList("b", "d"), ids(store.queryData(Collections.singletonMap("n", (Object) 2))));
    }

    @Test
    public void sortSkipAndLimit() {
        // A limit of 0 means no limit, and d is left out by its typ u.
        assertEquals(Arrays.asList("a", "b", "c"), ids(store.getData("t", 0, 0, sort("n", "asc"))));
        // Descending n gives c, b, a. On the next line, c ascending puts b and c (both x) before a
        // (y), and n descending then orders that tie as c (3), b (2).
        assertEquals(Arrays.asList("c", "b", "a"), ids(store.getData("t", 0, 0, sort("n", "desc"))));
        // second key breaks ties of the first
        assertEquals(Arrays.asList("c", "b", "a"), ids(store.getData("t", 0, 0, sort("c", "asc", "n", "desc"))));
        // On the order a, b, c, skip 1 with limit 1 leaves b, and skip 1 with limit 0 leaves b and
        // c. Skipping 5, past all three, gives an empty list.
        assertEquals(Collections.singletonList("b"), ids(store.getData("t", 1, 1, sort("n", "asc"))));
        assertEquals(Arrays.asList("b", "c"), ids(store.getData("t", 1, 0, sort("n", "asc"))));
        assertEquals(Collections.emptyList(), ids(store.getData("t", 5, 0, null)));
    }

    @Test
    public void upsertByIdAndByKey() {
        // Inserting with an existing id replaces the whole document: the id comes back unchanged,
        // c is dropped rather than kept, and an empty selector still counts 4 documents.
        assertEquals("a", store.insertData("{\"typ\":\"t\",\"n\":9}", "a"));
        Map<String, Object> doc = store.getDoc("a");
        assertEquals(9.0, doc.get("n"));
        assertFalse(doc.containsKey("c"));
        assertEquals(4, ids(store.queryData(new HashMap<>())).size());

        // checkAndInsertData finds the document whose k is vol and overwrites it under the same
        // id, so getConfig lists one document holding the second value.
        String id = store.checkAndInsertData("{\"k\":\"vol\",\"v\":1}", "k", "vol");
        assertEquals(id, store.checkAndInsertData("{\"k\":\"vol\",\"v\":2}", "k", "vol"));
        List<Map<String, Object>> config = store.getConfig("vol");
        assertEquals(1, config.size());
        assertEquals(2.0, config.get(0).get("v"));
    }

    @Test
    public void missingDocuments() {
        assertNull(store.getDoc("nope"));
        // getConfig gives null for an unknown key, not an empty list, whereas getDocs skips
        // unknown ids and getData gives an empty list.
        assertNull(store.getConfig("nope"));
        assertEquals(Collections.singletonList("a"), ids(store.getDocs(Arrays.asList("nope", "a"))));
        assertEquals(Collections.emptyList(), ids(store.getData("nope", 0, 0, null)));
        assertFalse(store.deleteData("nope"));
        assertFalse(store.delConfig("nope"));
        assertTrue(store.deleteData("a"));
        assertNull(store.getDoc("a"));
    }
}
