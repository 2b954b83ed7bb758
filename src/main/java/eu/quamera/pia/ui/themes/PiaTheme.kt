/*
 * Resolves the theme for the context's current night mode, creating a default theme through PiASDK
 * and caching it in PiASDK.themes on the first request for that mode.
 */
@file:JvmName("PiaTheme")

package eu.quamera.pia.ui.themes

import android.content.Context
import android.content.res.Configuration
import eu.quamera.pia.wallets.PiASDK

internal val Context.uiTheme: PiaSDKTheme
    get() {
        var uiMode = resources.configuration.uiMode
        uiMode = uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (PiASDK.themes[uiMode] == null) {
            PiASDK.setThemeForUIMode(PiASDK.netsThemeForUIMode(uiMode, this), uiMode)
        }
        return PiASDK.themes[uiMode]!!
    }
