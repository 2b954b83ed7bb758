package internal.pia.sdk.ui.webview.base;

import app.sdk.internal.ui.base.BaseProcessView;

/** The web-view screen's lifecycle as its presenter sees it. */
public interface SecureWebViewBasePresenter {
    /**
     * The view is handed over on every resume rather than kept from construction.
     */
    void onResume(BaseProcessView baseProcessView);

    void onStop();

    void onPause();
}
