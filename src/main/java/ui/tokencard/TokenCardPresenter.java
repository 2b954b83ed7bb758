/*
 * Declares no members beyond those inherited from BasePresenter.
 */
package ui.tokencard;

import app.sdk.internal.ui.base.BasePresenter;

public interface TokenCardPresenter extends BasePresenter {
}
