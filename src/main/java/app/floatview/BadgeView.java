/*
 * Puts a count badge on an existing view by swapping that view out of its parent for a
 * FrameLayout, which holds the view full-size and the badge pinned top-right. All the rewiring
 * happens in the constructor, so the target must already sit in a ViewGroup parent when the badge
 * is built. After that, show, hide and setBadgeMargin change only the badge's own visibility and
 * margins.
 */
package app.floatview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red round badge over the top-right corner of a target view. The target is replaced in
 * its parent by a FrameLayout that takes over the target's layout params and holds the target
 * and the badge. The badge starts hidden.
 */
public class BadgeView extends TextView {
    /**
     * Set only by show and hide. It starts false, matching the GONE visibility set in the
     * constructor, and does not follow visibility changed by other means.
     */
    public boolean shown;

    public BadgeView(Context context, View target) {
        super(context);
        // Sizes are dp converted for this display. The 18 dp minimum width and height with a 9 dp
        // corner radius make a one-character badge a circle and longer text a pill.
        int pad = dpToPx(4);
        setPadding(pad, 0, pad, 0);
        setMinWidth(dpToPx(18));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(dpToPx(9));
        setBackground(background);
        setVisibility(View.GONE);

        // Index and layout params are read before the target is removed, so the container takes
        // exactly the target's slot and size. A target with no parent fails here.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        FrameLayout container = new FrameLayout(context) {
            @Override
            protected void onAttachedToWindow() {
                // EasyTouchView gives the target its row's layout params after the badge wrapped
                // it: the container takes them over, as it stands in the target's place.
                if (!(target.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
                    setLayoutParams(target.getLayoutParams());
                    target.setLayoutParams(new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                super.onAttachedToWindow();
            }
        };
        parent.removeViewAt(index);
        // The container goes in at the old index with the old params. The target can be added into
        // the container only because it has just been removed from its first parent; a view with a
        // parent cannot be added again.
        parent.addView(container, index, params);
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the target, so the badge draws above it. Its height is fixed at 18 dp, and
        // its width wraps the text but never goes below the 18 dp minimum.
        container.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(18), Gravity.TOP | Gravity.RIGHT));
    }

    public void show() {
        setVisibility(View.VISIBLE);
        shown = true;
    }

    public void hide() {
        setVisibility(View.GONE);
        shown = false;
    }

    /** Moves the badge this many pixels in from the target's top and right edges. */
    public void setBadgeMargin(int px) {
        // The cast holds because the constructor always adds the badge to a FrameLayout.
        // setLayoutParams is called again so the new margins take effect. For example,
        // setBadgeMargin(6) moves the badge 6 px down and 6 px left from the target's top-right
        // corner.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.topMargin = px;
        params.rightMargin = px;
        setLayoutParams(params);
    }

    private int dpToPx(int dp) {
        // applyDimension scales by display density, so 18 dp at density 2.0 gives 36.0. The int
        // cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
