package app.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.sdk.internal.ui.base.BasePresenter;
import app.sdk.internal.ui.base.BaseProcessView;
import eu.quamera.pia.wallets.PiASDK;

/**
 * Base of the SDK's screens: it is the SDK's running activity from creation to destruction.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseProcessView {

    public abstract BasePresenter getPresenter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every creation, so a recreated activity replaces the reference to the destroyed
        // one.
        PiASDK.setCurrentRunningActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a finishing activity clears the reference. One destroyed for a configuration change
        // is recreated and sets itself again in onCreate.
        if (isFinishing()) {
            PiASDK.setCurrentRunningActivity(null);
        }
    }
}
