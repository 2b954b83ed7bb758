/*
 * Builds the SDK's two default PiaSDKTheme values once, in the constructor, by resolving each
 * colour resource through the given context into a colour int.
 */
package eu.quamera.pia.ui.themes

import android.content.Context
import androidx.core.content.ContextCompat
import eu.quamera.pia.R

/**
 * The SDK's default themes, read from the pia_light_* and pia_dark_* colour resources.
 */
class NetsTheme(context: Context) {
    /**
     * Colours from the pia_light_* resources. The theme is a mutable data class, so changing a
     * field changes only this instance, and a new NetsTheme reads the resources again.
     */
    val light: PiaSDKTheme
    val dark: PiaSDKTheme

    init {
        // Local helper: ContextCompat.getColor returns the resolved colour int, not the id, and
        // throws Resources.NotFoundException for an unknown id.
        fun color(id: Int) = ContextCompat.getColor(context, id)
        // Light and dark are chosen by resource name, not by the context's night mode; both are
        // resolved with the same context, so a night-qualified resource value applies to whichever
        // theme names that resource.
        light = PiaSDKTheme(
            backgroundColor = color(R.color.pia_light_background),
            labelTextColor = color(R.color.pia_light_label_text),
            textFieldBackgroundColor = color(R.color.pia_light_text_field_background),
            textFieldTextColor = color(R.color.pia_light_text_field_text),
            textFieldHintColor = color(R.color.pia_light_text_field_hint),
            textFieldBorderColor = color(R.color.pia_light_text_field_border),
            textFieldSuccessColor = color(R.color.pia_light_text_field_success),
            textFieldErrorColor = color(R.color.pia_light_text_field_error),
            buttonTextColor = color(R.color.pia_light_button_text),
            buttonBackgroundColor = color(R.color.pia_light_button_background),
            tokenCardCVCLayoutBackgroundColor = color(R.color.pia_light_token_card_cvc_background),
            toolbarColor = color(R.color.pia_light_toolbar),
            switchThumbColor = color(R.color.pia_light_switch_thumb),
            switchOnTintColor = color(R.color.pia_light_switch_on),
            switchOffTintColor = color(R.color.pia_light_switch_off),
        )
        dark = PiaSDKTheme(
            backgroundColor = color(R.color.pia_dark_background),
            labelTextColor = color(R.color.pia_dark_label_text),
            textFieldBackgroundColor = color(R.color.pia_dark_text_field_background),
            textFieldTextColor = color(R.color.pia_dark_text_field_text),
            textFieldHintColor = color(R.color.pia_dark_text_field_hint),
            textFieldBorderColor = color(R.color.pia_dark_text_field_border),
            textFieldSuccessColor = color(R.color.pia_dark_text_field_success),
            textFieldErrorColor = color(R.color.pia_dark_text_field_error),
            buttonTextColor = color(R.color.pia_dark_button_text),
            buttonBackgroundColor = color(R.color.pia_dark_button_background),
            tokenCardCVCLayoutBackgroundColor = color(R.color.pia_dark_token_card_cvc_background),
            toolbarColor = color(R.color.pia_dark_toolbar),
            switchThumbColor = color(R.color.pia_dark_switch_thumb),
            switchOnTintColor = color(R.color.pia_dark_switch_on),
            switchOffTintColor = color(R.color.pia_dark_switch_off),
        )
    }
}
