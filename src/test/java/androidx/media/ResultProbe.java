/*
 * Captures the item list a browser service sends and flags that it arrived.
 */
package androidx.media;

import java.util.List;

/**
 * Test access to MediaBrowserServiceCompat.Result (its constructor is package-private): keeps
 * what the service sends.
 */
public class ResultProbe<T> extends MediaBrowserServiceCompat.Result<List<T>> {
    public volatile boolean sent;
    public volatile List<T> items;

    public ResultProbe() {
        super("test");
    }

    @Override
    void onResultSent(List<T> result) {
        // items is written before sent, and both are volatile, so a thread that reads sent as true
        // also sees the list.
        items = result;
        sent = true;
    }
}
