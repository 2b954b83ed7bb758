package internal.pia.sdk.ui.webview.base;

import android.view.ViewGroup;

/**
 * A screen showing a stack of web views in its container, with navigation controls.
 */
public interface SecureWebView {
    void setNavigationIcon(int navigationIcon);

    void setBackEnabled(boolean enabled);

    void setForwardEnabled(boolean enabled);

    /**
     * The stacked web views are placed in this container.
     */
    ViewGroup getContainer();
}
