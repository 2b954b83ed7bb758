package app.webview;

/** The PayPal payment screen's presenter. */
public interface PayPalPresenter {
}
