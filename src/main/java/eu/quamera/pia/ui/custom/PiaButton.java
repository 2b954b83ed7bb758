package eu.quamera.pia.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import eu.quamera.pia.PiaInterfaceConfiguration;

/** The SDK's action button: takes the merchant's label font when one is configured. */
public class PiaButton extends AppCompatButton {
    public PiaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without a configured label font, the button keeps the typeface that its theme or XML
        // gave it.
        if (PiaInterfaceConfiguration.getInstance().getLabelFont() != null) {
            setTypeface(PiaInterfaceConfiguration.getInstance().getLabelFont());
        }
    }
}
