package internal.pia.sdk.ui.webview;

/** The 3-D Secure page's presenter; its view is dropped while the page is stopped. */
public class ThreeDSecurePresenter {
    /**
     * Check this for null before use; the page drops it while stopped.
     */
    public ThreeDSecureView view;

    public ThreeDSecurePresenter(ThreeDSecureView view) {
        this.view = view;
    }
}
