package app.sdk.internal.ui.base;

/**
 * A view a presenter drives.
 */
public interface BaseProcessView {
    /**
     * Both hooks default to nothing; a view overrides those it uses.
     */
    default void hideProgress() {
    }

    default void onProcessStarted() {
    }
}
