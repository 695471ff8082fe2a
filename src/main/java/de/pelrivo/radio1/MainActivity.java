/*
 * Builds its whole view tree in code: a FrameLayout root with the WebView and, on first start, an
 * onboarding overlay stacked above it. onCreate wires the dispatcher and bridge before loading the
 * page, and onDestroy unwinds that wiring before the WebView is destroyed. Lifecycle start and
 * stop go to Application, while picker results and media permission results go to MediaManager and
 * the GeneralHandler.
 */
package de.pelrivo.radio1;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.kbeanie.multipicker.api.Picker;

import de.pelrivo.radio1.views.onboarding.CustomOnboarding;
import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.webbridge.WebBridge;
import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;

/**
 * Launcher activity: shows the web app (setting web_app_url) in a WebView that gets the native
 * bridge as "NativeBridge". The bridge's messages go to a GeneralHandler bound to this activity;
 * answers to the page go through the JavaScriptDispatcher bound to the WebView.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Set when the onboarding was closed; from then on it is not shown again.
     */
    private static final String PREF_KEY_ONBOARDING_DONE = "pref_key_onboarding_done";
    /**
     * Finds the onboarding page again after recreation and when it is closed.
     */
    private static final String ONBOARDING_TAG = "onboarding";

    private FrameLayout mRootView;
    private WebView mWebView;
    private GeneralHandler mGeneralHandler;
    private WebBridge mWebBridge;
    /**
     * Overlay holding the onboarding page and its close button; null while none is shown.
     */
    private FrameLayout mOnboardingView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // DOM storage makes the page's localStorage and sessionStorage work.
        settings.setDomStorageEnabled(true);
        // links of the web app stay in this WebView
        mWebView.setWebViewClient(new WebViewClient());

        mGeneralHandler = new GeneralHandler(this);
        // Binds the dispatcher to this WebView; onDestroy binds it to null again.
        JavaScriptDispatcher.init(mWebView);
        // The same handler fills both of the bridge's handler roles.
        mWebBridge = new WebBridge(mGeneralHandler, mGeneralHandler);
        // Added before loadUrl, since an interface added later only reaches the page after its
        // next load.
        mWebView.addJavascriptInterface(mWebBridge, WebBridge.JS_NAME);

        mRootView = new FrameLayout(this);
        mRootView.addView(mWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(mRootView);

        // Runs after the WebView is in mRootView, so the overlay becomes a later child and is
        // drawn above it.
        showOnboardingOnFirstStart();

        mWebView.loadUrl(getString(R.string.web_app_url));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Application.getInstance().onMainActivityStarted();
    }

    @Override
    protected void onStop() {
        Application.getInstance().onMainActivityStopped();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // messages still queued would reach a finished activity
        mGeneralHandler.removeCallbacksAndMessages(null);
        // the dispatcher must neither keep nor call the destroyed web view
        JavaScriptDispatcher.init(null);
        // Last step before super.onDestroy, once the handler and dispatcher no longer point at it.
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * Shows radio1's onboarding page over the web app until its close control is used. A page
     * restored after the activity was recreated is reused.
     */
    private void showOnboardingOnFirstStart() {
        // Only the key's presence is checked, not its stored value.
        if (SettingsHelper.contains(this, PREF_KEY_ONBOARDING_DONE)) {
            return;
        }
        mOnboardingView = new FrameLayout(this);
        FrameLayout pageHolder = new FrameLayout(this);
        // The id lets the fragment transaction below use this holder as its container.
        pageHolder.setId(R.id.onboarding_page_holder);
        mOnboardingView.addView(pageHolder, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mRootView.addView(mOnboardingView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        CustomOnboarding page = (CustomOnboarding) getSupportFragmentManager().findFragmentByTag(ONBOARDING_TAG);
        // A recreated activity gets its fragments restored by the FragmentManager, so a second add
        // would stack two pages.
        if (page == null) {
            page = CustomOnboarding.newInstance(R.drawable.onboarding_image, R.drawable.onboarding_title, R.drawable.onboarding_content);
            // commitNow runs the add before returning, so the page is attached when its listener
            // is set below.
            getSupportFragmentManager().beginTransaction().add(R.id.onboarding_page_holder, page, ONBOARDING_TAG).commitNow();
        }
        // One listener serves the page's own close control and the overlay button.
        View.OnClickListener closeListener = v -> closeOnboarding();
        page.setCloseBtnClickListener(closeListener);
        if (page.showCloseButton()) {
            // added after the page's holder, so it is drawn on top of the page
            ImageView closeButton = new ImageView(this);
            closeButton.setId(R.id.onboarding_close);
            closeButton.setImageResource(R.drawable.onboarding_close);
            // Gives accessibility services a label for the image-only button.
            closeButton.setContentDescription("close");
            closeButton.setOnClickListener(closeListener);
            mOnboardingView.addView(closeButton, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
    }

    /**
     * Removes the onboarding page and remembers that it was seen.
     */
    private void closeOnboarding() {
        // Stored before the views are removed, so the next start skips onboarding.
        SettingsHelper.set(this, PREF_KEY_ONBOARDING_DONE, true);
        Fragment page = getSupportFragmentManager().findFragmentByTag(ONBOARDING_TAG);
        if (page != null) {
            // commitNow removes the page at once, before its holder leaves the view tree.
            getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        }
        mRootView.removeView(mOnboardingView);
        // Cleared so the field keeps meaning that no onboarding is shown.
        mOnboardingView = null;
    }

    /**
     * Hands the results of the media pickers and the camera (multipicker's request codes) to MediaManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are dropped; MediaManager only hears about RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Other request codes, such as another component's, fall to the default branch and are
        // ignored.
        switch (requestCode) {
            case Picker.PICK_MEDIA:
                MediaManager.getInstance().setMediaIntentData(data);
                break;
            case Picker.PICK_IMAGE_DEVICE:
                MediaManager.getInstance().setImageIntentData(data);
                break;
            case Picker.PICK_VIDEO_DEVICE:
                MediaManager.getInstance().setVideoIntentData(data);
                break;
            case Picker.PICK_IMAGE_CAMERA:
                MediaManager.getInstance().setImageCameraData(data);
                break;
            case Picker.PICK_VIDEO_CAMERA:
                MediaManager.getInstance().setVideoCameraData(data);
                break;
            default:
                break;
        }
    }

    /**
     * When every permission MediaManager asked for a pick or capture (its request codes
     * REQUEST_CODE_SELECT_MEDIA to REQUEST_CODE_RECORD_VIDEO) was granted, the waiting request runs again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Requests outside MediaManager's range and empty results, as when the dialog was
        // dismissed, are ignored.
        if (requestCode < MediaManager.REQUEST_CODE_SELECT_MEDIA || requestCode > MediaManager.REQUEST_CODE_RECORD_VIDEO
                || grantResults.length == 0) {
            return;
        }
        // One denial is enough to stop; e.g. grantResults {GRANTED, DENIED} returns at the second
        // entry without telling the handler.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        mGeneralHandler.onMediaPermissionsGranted();
    }

    /**
     * the bridge object the page calls as NativeBridge
     */
    public WebBridge getWebBridge() {
        return mWebBridge;
    }
}
