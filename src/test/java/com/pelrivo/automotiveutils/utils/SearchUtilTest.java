/*
 * Checks which channel SearchUtil.getChannelFromQuery picks by name from a list that mixes
 * folders, similar names and shared words.
 */
package com.pelrivo.automotiveutils.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelrivo.automotiveutils.models.ChannelModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SearchUtilTest {

    /**
     * Builds channels with only a name set, so isBrowsable keeps the model's default except where
     * a test sets it.
     */
    private static List<ChannelModel> channels(String... names) {
        List<ChannelModel> list = new ArrayList<>();
        for (String name : names) {
            ChannelModel channel = new ChannelModel();
            channel.name = name;
            list.add(channel);
        }
        return list;
    }

    /**
     * Reduces the picked channel to its name, or null when nothing matches.
     */
    private static String match(List<ChannelModel> channels, String query) {
        ChannelModel channel = SearchUtil.getChannelFromQuery(channels, query);
        return channel == null ? null : channel.name;
    }

    @Test
    public void bestMatchingNameWins() {
        List<ChannelModel> list = channels("Musik", "Jazz Lounge", "Jazz", "Rock Classics", "Musikstreams", "Rock am Ring");
        // Marks Musik as a folder, so the query "musik" must fall through to Musikstreams.
        list.get(0).isBrowsable = true;
        // equal names, ignoring case and punctuation, win at once
        assertEquals("Jazz", match(list, "  JAZZ! "));
        // whole words beat parts of words
        assertEquals("Rock Classics", match(list, "classics musik"));
        // folders are skipped, even with an equal name
        assertEquals("Musikstreams", match(list, "musik"));
        // on a tie the earlier channel wins
        assertEquals("Rock Classics", match(list, "rock"));
        // parts of words need 3 letters
        assertNull(match(list, "ja"));
        // No name contains pop, so there is no match.
        assertNull(match(list, "Pop"));
    }
}
