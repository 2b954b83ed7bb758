package eu.quamera.pia.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import eu.quamera.pia.PiaInterfaceConfiguration;

/** The SDK's label: takes the merchant's label font when one is configured. */
public class PiaTextView extends AppCompatTextView {
    public PiaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without a configured label font, the label keeps the typeface that its theme or XML gave
        // it.
        if (PiaInterfaceConfiguration.getInstance().getLabelFont() != null) {
            setTypeface(PiaInterfaceConfiguration.getInstance().getLabelFont());
        }
    }
}
