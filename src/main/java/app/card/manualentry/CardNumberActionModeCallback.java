/*
 * An ActionMode callback whose every method declines. Returning false from onCreateActionMode
 * cancels the mode, so no selection toolbar opens. The fragment given to the constructor is not
 * kept.
 */
package app.card.manualentry;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Offers no text-selection actions (copy, paste, ...) on the card number field.
 */
public class CardNumberActionModeCallback implements ActionMode.Callback {

    public CardNumberActionModeCallback(ManualEntryFragment fragment) {
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
