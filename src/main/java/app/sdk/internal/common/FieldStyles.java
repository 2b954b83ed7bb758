package app.sdk.internal.common;

import android.graphics.drawable.GradientDrawable;

/**
 * Shared styling switches and helpers of the input fields.
 */
public class FieldStyles {
    /** Whether the card form shows the CVC field. */
    public static boolean showCvc = true;
    /** Whether the wallets are the test apps (Vipps test app). */
    public static boolean isTestBuild = false;

    /**
     * Gives the background the configured corner radius, at most half the field's height (a pill).
     */
    public static GradientDrawable withRoundCorner(GradientDrawable background, int height, Integer corner) {
        // A null corner leaves the drawable's radius as it was.
        if (corner != null) {
            float radius = corner;
            // A height of 0 or less applies the corner uncapped. Corner 40 on a 48-pixel field
            // gives a radius of 24.
            if (height > 0) {
                radius = Math.min(radius, height / 2f);
            }
            background.setCornerRadius(radius);
        }
        return background;
    }

    /** Same as {@link #withRoundCorner}. */
    public static GradientDrawable roundedBackground(GradientDrawable background, int height, Integer corner) {
        return withRoundCorner(background, height, corner);
    }
}
