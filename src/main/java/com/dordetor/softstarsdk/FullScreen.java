/*
 * Gives every SDK screen the same window. The caller passes a layout name that is resolved to a
 * resource id in the host package at run time. show sets the content view, so callers run it in
 * onCreate before any findViewById.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/** The SDK's screens: full screen with no title or system bars, the named layout filling the window. */
final class FullScreen {
    private FullScreen() {
    }

    static void show(Activity activity, String layout) {
        // requestWindowFeature must run before setContentView or Android throws, so the layout is
        // set only after the window flags.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        activity.setContentView(activity.getResources().getIdentifier(layout, "layout", activity.getPackageName()));
        // MATCH_PARENT on the window, set after the content, makes it fill the screen whatever the
        // activity's theme. Turning off finish-on-touch-outside keeps a tap outside the window
        // from closing the screen.
        activity.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.setFinishOnTouchOutside(false);
    }
}
