package ui.tokencard;

import ui.base.BasePresenter;

/**
 * Marker interface for the token card presenter.
 */
public interface TokenCardPresenter extends BasePresenter {
}
