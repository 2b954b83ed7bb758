package eu.quamera.pia.ui.main;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The card-process screen that {@code CardProcessActivityResultContract} starts. It hosts the card
 * form or the stored-card fragment; that flow is completed with the card payment issue.
 */
public class PiaActivity extends AppCompatActivity {
}
