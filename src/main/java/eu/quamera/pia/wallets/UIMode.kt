package eu.quamera.pia.wallets

import android.content.res.Configuration
import androidx.annotation.IntDef

/**
 * The night-mode values a theme can be set for.
 */
@IntDef(Configuration.UI_MODE_NIGHT_YES, Configuration.UI_MODE_NIGHT_NO)
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class UIMode
