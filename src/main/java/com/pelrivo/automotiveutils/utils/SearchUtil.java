/*
 * Stateless matching: words() normalizes both texts, wordScore rates one query word, and
 * getChannelFromQuery sums the word scores and keeps a running best.
 */
package com.pelrivo.automotiveutils.utils;

import com.pelrivo.automotiveutils.models.ChannelModel;

import java.util.List;
import java.util.Locale;

/**
 * Finds the channel a spoken query names.
 */
public class SearchUtil {

    /**
     * Returns the playable channel whose name best matches the query, compared case-insensitively
     * on words; browsable channels (folders) are skipped, since a search plays what it finds. A
     * name equal to the query wins at once. Otherwise each query word scores 2 when the name has it
     * as a word and 1 when it is part of a name word or a name word is part of it (words of 3 or
     * more letters); the highest score wins, the earlier channel on a tie. Null when no channel
     * scores.
     */
    public static ChannelModel getChannelFromQuery(List<ChannelModel> channels, String query) {
        String[] queryWords = words(query);
        // Both sides are compared in this normalized form, so "Radio-Eins!" and "radio eins" match
        // exactly.
        String normalizedQuery = String.join(" ", queryWords);
        ChannelModel best = null;
        int bestScore = 0;
        for (ChannelModel channel : channels) {
            if (channel.isBrowsable) {
                continue;
            }
            String[] nameWords = words(channel.name);
            // The length check stops an empty query from matching a name that is also empty.
            if (normalizedQuery.length() > 0 && normalizedQuery.equals(String.join(" ", nameWords))) {
                return channel;
            }
            int score = 0;
            for (String queryWord : queryWords) {
                score += wordScore(queryWord, nameWords);
            }
            // Strictly greater keeps the earlier channel on a tie and never picks a zero score.
            if (score > bestScore) {
                best = channel;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Returns 2 at the first exact word, else 1 if any long-enough overlap was seen; e.g. "eins"
     * against ["radioeins", "fm"] scores 1, since "fm" is too short to count.
     */
    private static int wordScore(String queryWord, String[] nameWords) {
        int score = 0;
        for (String nameWord : nameWords) {
            if (nameWord.equals(queryWord)) {
                return 2;
            }
            if (queryWord.length() >= 3 && nameWord.length() >= 3
                    && (nameWord.contains(queryWord) || queryWord.contains(nameWord))) {
                score = 1;
            }
        }
        return score;
    }

    /**
     * Lower-case words of letters and digits.
     */
    private static String[] words(String text) {
        // Locale.ROOT keeps lower-casing the same on every device locale; e.g. "Radio 1 - Live"
        // becomes "radio 1 live". A null text throws NullPointerException.
        String cleaned = text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return cleaned.isEmpty() ? new String[0] : cleaned.split(" ");
    }
}
