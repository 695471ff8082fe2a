/*
 * Declares setup with a Context, a readiness query and view tracking by category and comment.
 * isINFOnlineInitialized lets a caller check setup before it tracks a view.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * Contract for INFOnline (IVW) view tracking, implemented by an Application that integrates it.
 */
public interface INFOnlineModuleInterface {
    final String TAG = "INFOnline";

    public void initINFOnlineModule(Context context);
    public boolean isINFOnlineInitialized();
    public void infonlineTrackView(String category, String comment);
}
