package app.card.manualentry;

import app.sdk.internal.ui.base.BasePresenter;

/** The card form's presenter. */
public interface ManualEntryPresenterContract extends BasePresenter {
}
