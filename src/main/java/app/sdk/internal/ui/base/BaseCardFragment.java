package app.sdk.internal.ui.base;

import androidx.fragment.app.Fragment;

import ui.base.AlertDialogHelper;

/**
 * Base of the card form and stored-card fragments: attaches the fragment (its presenter's view)
 * to the presenter while started.
 */
public abstract class BaseCardFragment extends Fragment {

    public abstract BasePresenter getPresenter();

    @Override
    public void onStart() {
        super.onStart();
        // The fragment must implement BaseProcessView, or this cast throws ClassCastException.
        getPresenter().attachView((BaseProcessView) this);
    }

    @Override
    public void onStop() {
        // Both detach hooks are called because a presenter may implement either. They run before
        // super.onStop().
        getPresenter().detachView();
        getPresenter().detach();
        super.onStop();
    }

    /**
     * With a negative button, positive calls {@code onDialogSettings()} and negative
     * {@code onDialogOk()}; with one button it calls {@code onDialogOk()}.
     */
    public void showDialog(String title, String message, String positive, String negative,
                           AlertDialogHelper.DialogCallback callback) {
        AlertDialogHelper.showDialog(requireActivity(), title, message, positive, negative, callback);
    }
}
