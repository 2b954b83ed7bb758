/*
 * Reveals the fragment's security-code layout: it makes the layout visible, measures the height it
 * wants, and animates the layout height up to that value.
 */
package ui.tokencard;

import android.animation.ValueAnimator;
import android.view.View;

public class ExpandLayoutRunnable implements Runnable {
    public final TokenCardFragment fragment;

    public ExpandLayoutRunnable(TokenCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.secCodeLayout.setVisibility(View.VISIBLE);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Unspecified width and height specs let the layout measure to its full content size with
        // no parent limit, and that size becomes the animation's end value.
        fragment.secCodeLayout.measure(widthSpec, heightSpec);

        // slide the layout open from 1px to its measured height
        ValueAnimator animator = ValueAnimator.ofInt(1, fragment.secCodeLayout.getMeasuredHeight());
        // Each animation frame's integer is written as the layout height by the listener.
        animator.addUpdateListener(new HeightUpdateListener(fragment, fragment.secCodeLayout));
        animator.start();
    }
}
