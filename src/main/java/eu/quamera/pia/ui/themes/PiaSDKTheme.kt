package eu.quamera.pia.ui.themes

import androidx.annotation.ColorInt

/**
 * The colours the SDK screens are drawn with (colour ints, not resource ids). Start from
 * `PiASDK.netsThemeForUIMode(uiMode, context)`, change what you need and hand it to
 * `PiASDK.setThemeForUIMode(theme, uiMode)`.
 */
data class PiaSDKTheme(
    @ColorInt var backgroundColor: Int,
    @ColorInt var labelTextColor: Int,
    @ColorInt var textFieldBackgroundColor: Int,
    @ColorInt var textFieldTextColor: Int,
    @ColorInt var textFieldHintColor: Int,
    @ColorInt var textFieldBorderColor: Int,
    @ColorInt var textFieldSuccessColor: Int,
    @ColorInt var textFieldErrorColor: Int,
    @ColorInt var buttonTextColor: Int,
    @ColorInt var buttonBackgroundColor: Int,
    @ColorInt var tokenCardCVCLayoutBackgroundColor: Int,
    @ColorInt var toolbarColor: Int,
    @ColorInt var switchThumbColor: Int,
    @ColorInt var switchOnTintColor: Int,
    @ColorInt var switchOffTintColor: Int,
)
