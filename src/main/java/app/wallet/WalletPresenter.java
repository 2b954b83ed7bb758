package app.wallet;

import app.sdk.internal.ui.base.BasePresenter;

/** The Vipps / Swish payment screen's presenter. */
public interface WalletPresenter extends BasePresenter {
}
