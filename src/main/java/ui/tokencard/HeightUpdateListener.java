/*
 * Applies each integer from a running ValueAnimator as one view's layout height, so the view
 * resizes frame by frame.
 */
package ui.tokencard;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public HeightUpdateListener(TokenCardFragment fragment, View view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Integer values, as ofInt does, for this cast to succeed.
        int value = (int) valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
        layoutParams.height = value;
        // Setting the params again requests a new layout pass, which makes the height change
        // visible.
        view.setLayoutParams(layoutParams);
    }
}
