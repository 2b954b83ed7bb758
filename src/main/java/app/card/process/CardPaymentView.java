package app.card.process;

import app.sdk.internal.ui.base.BasePresenter;

/**
 * Marker interface for the card process presenter.
 */
@Deprecated
public interface CardPaymentView extends BasePresenter {
}
