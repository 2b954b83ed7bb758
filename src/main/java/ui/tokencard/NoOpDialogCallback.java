/*
 * A dialog callback whose OK and settings handlers both do nothing and whose constructor keeps no
 * fragment.
 */
package ui.tokencard;

import ui.base.AlertDialogHelper.DialogCallback;

public class NoOpDialogCallback implements DialogCallback {

    public NoOpDialogCallback(TokenCardFragment tokenCardFragment) {}

    @Override
    public void onDialogOk() {}

    @Override
    public void onDialogSettings() {}
}
