package app.sdk.internal.ui.base;

/**
 * A screen's presenter: attached to its view while the view is shown.
 */
public interface BasePresenter {
    void attachView(BaseProcessView view);

    /**
     * The defaults do nothing, so a presenter overrides only the hooks it needs.
     */
    default void detachView() {
    }

    /** Same as {@link #detachView()} for presenters that name it so. */
    default void detach() {
    }

    default void onDestroy() {
    }
}
