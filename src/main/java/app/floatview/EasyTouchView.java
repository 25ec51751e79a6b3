/*
 * Shows a small draggable floating icon in its own window over an Activity and, on a tap, a
 * full-screen popup panel of shortcut buttons that open SDK pages. initView measures the display,
 * inflates the icon layout, adds it through the WindowManager and schedules a five-second slide
 * that pushes half the icon off the edge. buildSettingView inflates the panel and fills it with up
 * to four buttons chosen by SharedPreferences flags. The touch listener moves the window during a
 * drag and snaps it to an edge on release; a release within 20px of the press instead removes the
 * icon window, shows the panel, and re-adds the icon at its saved spot when the panel is
 * dismissed. layoutParams holds the shared position, savedX/savedY hold the spot to return to, and
 * notchHeight and rotation feed every edge calculation; the context must be an Activity, and
 * buildSettingView must run before the first tap because the popup wraps settingView.
 */
package app.floatview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dordetor.softstarsdk.AccountManager;
import com.dordetor.softstarsdk.NewsPage;
import com.dordetor.softstarsdk.OrderRecords;
import com.dordetor.softstarsdk.sdk_service;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class EasyTouchView extends View {
    public Context context;
    public WindowManager windowManager;
    /**
     * Single source of the icon window's position and size; the touch listener, restoreView and
     * dismissPopup all write x and y here before calling the WindowManager.
     */
    public WindowManager.LayoutParams layoutParams;
    public ImageView iconView = null;
    /**
     * Created on the first tap that opens the panel, and only while it is null; stopTimer cancels
     * it and sets it back to null so the next tap can schedule a new one.
     */
    public Timer timer = null;
    public TimerTask timerTask = null;
    public View rootView;
    public View settingView;
    public TextView versionText;
    public Button closeButton;

    /**
     * Rebuilt on every tap that opens the panel; the open* handlers and dismissPopup act on the
     * most recent instance.
     */
    public PopupWindow popupWindow;
    /**
     * Hold the view ids (1 to 4) given to each shortcut button in buildSettingView; 0, the field
     * default, means that button was not enabled.
     */
    public int serviceButtonId;
    public int fansButtonId;
    public int orderButtonId;
    public int accountButtonId;
    public LinearLayout settingTable;

    /**
     * Finger offset inside the icon at ACTION_DOWN, subtracted from raw screen coordinates on
     * release so the icon's corner, not its touch point, lands at the snapped position.
     */
    public float touchStartX;
    public float touchStartY;
    /**
     * Half of the real display size, used as the clamp limit for anchorX/anchorY and as the
     * panel-open position.
     */
    public int halfScreenWidth;
    public int halfScreenHeight;
    public int screenHeight;
    public int screenWidth;
    /**
     * Window position copied at the start of each touch event while moveFlag is 0, then clamped to
     * plus or minus the half screen size on a tap.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Pixel depth of the cutout or tall status bar, filled by hasNotch or readNotchInsets and used
     * to push the icon clear of the notch.
     */
    public int notchHeight;
    public int downRawX;
    public int downRawY;
    /**
     * Icon position at the last release; the panel dismissal paths move the icon back here.
     */
    public int savedX;
    public int savedY;
    /**
     * Captured once in initView; later layout math reuses this value rather than reading the
     * display again.
     */
    public int rotation;
    public String gameId;
    public String serverId;
    public String characterName;
    public CloseListener closeListener;
    public SharedPreferences preferences;
    public Handler hideHandler;
    /**
     * 0 until the first ACTION_MOVE of a gesture sets it to 1; the drag-release branch resets it
     * to 0.
     */
    public int moveFlag = 0;
    public int settingLayoutRes;
    public BadgeView messageBadge;
    public BadgeView serviceBadge;

    @SuppressLint({"NewApi"})
    public final void initView() {
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // Reads the rotation of the Activity's own display; the cast means a non-Activity context
        // throws ClassCastException here.
        rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
        Display defaultDisplay = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point point = new Point();
        // getRealSize includes system bar areas, so the screen size covers the whole panel; older
        // platforms fall back to getSize, which excludes decor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            defaultDisplay.getRealSize(point);
        } else {
            defaultDisplay.getSize(point);
        }
        screenWidth = point.x;
        screenHeight = point.y;
        halfScreenWidth = point.x / 2;
        halfScreenHeight = point.y / 2;
        // getIdentifier returns 0 when the name is absent from this package's resources, and
        // inflating id 0 then fails, so the host app must ship these resources.
        int globalButtonLayout = context.getResources().getIdentifier("easy_touch_view", "layout", context.getPackageName());
        int globalButtonIcon = context.getResources().getIdentifier("easy_touch_view_imageview", "id", context.getPackageName());
        rootView = LayoutInflater.from(context).inflate(globalButtonLayout, null);
        iconView = rootView.findViewById(globalButtonIcon);
        // A stored unread-message flag shows a "1" badge on the icon from the start.
        if (preferences.getBoolean("hasMessage", false)) {
            messageBadge = new BadgeView(context, iconView);
            messageBadge.setText("1");
            messageBadge.show();
        }
        rootView.setBackgroundColor(Color.TRANSPARENT);
        // The listener is on rootView, the window's root, so every touch anywhere on the icon
        // window reaches the drag and tap logic.
        rootView.setOnTouchListener(touchListener);
        layoutParams = new WindowManager.LayoutParams();
        // NOT_FOCUSABLE keeps key input with the Activity window, and NOT_TOUCH_MODAL lets touches
        // outside the icon's bounds pass through to the windows behind it.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        // START|TOP gravity makes x and y plain offsets from the top-left corner, which all the
        // snap arithmetic assumes.
        layoutParams.gravity = Gravity.START | Gravity.TOP;

        // The notch offset is applied to x only in landscape (ROTATION_90 or ROTATION_270) and to y
        // only in portrait, and only up to API 27. Newer versions start at 0.
        if (!hasNotch() || (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) || Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            layoutParams.x = 0;
        } else {
            layoutParams.x = notchHeight;
        }

        if (!hasNotch() || (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) || Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            layoutParams.y = 0;
        } else {
            layoutParams.y = notchHeight;
        }
        // Side length is density * 100 / 3 normally and (density * 100) * 2 / 3 on large screens;
        // with density 2.0 that is 66px or 133px, truncated by the int cast.
        float density = getResources().getDisplayMetrics().density;
        float size = 100.0f;
        // large screens get twice the icon size
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            density *= 100.0f;
            size = 2.0f;
        }
        layoutParams.height = layoutParams.width = (int) (density * size / 3.0f);
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Adds the icon as a separate window; from here on rootView is attached, which is why the
        // tap path removes it before showing the panel.
        windowManager.addView(rootView, layoutParams);
        if (this.context != null && rootView != null) {
            // Schedules the first auto-hide: without a notch the icon slides up after 5 seconds in
            // any rotation, in landscape with a notch the same slide comes from slideIconUpAlt,
            // and in portrait with a notch no hide is scheduled.
            if (!hasNotch()) {
                hideHandler = new Handler();
                hideHandler.postDelayed(() -> slideIconUp(), 5000L);
            } else if (hasNotch() && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                hideHandler = new Handler();
                hideHandler.postDelayed(() -> slideIconUpAlt(), 5000L);
            }
        }
    }

    /**
     * Returns whether the icon must keep clear of a cutout, filling notchHeight as a side effect.
     * Below API 24 it is always false; API 24 to 27 treat a status bar taller than 24dp as a
     * notch.
     */
    public final boolean hasNotch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        // On API 28 and later the insets are read later on the UI thread via post, so the return
        // reflects notchHeight from an earlier read; a fresh instance's first call sees the field
        // default 0 and returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decorView = ((Activity) getContext()).getWindow().getDecorView();
            decorView.post(() -> readNotchInsets(decorView));

            return notchHeight > 0;
        }
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Example: at 480 dpi, 24dp is 72px, so a 96px status bar counts as a notch and
        // notchHeight becomes 96.
        int statusBarHeight = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
        if (statusBarHeight > dpToPx(24f)) {
            notchHeight = statusBarHeight;
            return true;
        }
        return false;
    }

    /**
     * Runs from the decor view's message queue once it is laid out, so getRootWindowInsets can
     * describe the window; only the left safe inset is taken as notchHeight, and no cutout sets it
     * back to 0.
     */
    private void readNotchInsets(View view) {
        DisplayCutout displayCutout = view.getRootWindowInsets().getDisplayCutout();
        if (displayCutout != null) {
            notchHeight = displayCutout.getSafeInsetLeft();
        } else {
            notchHeight = 0;
        }
    }


    public OnTouchListener touchListener = new OnTouchListener() {
        // Window position and raw finger position captured at ACTION_DOWN; each ACTION_MOVE
        // offsets from these, so the icon follows the finger without drift.
        private int winDownX;
        private int winDownY;
        private float rawDownX;
        private float rawDownY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            float rawX = event.getRawX();
            float rawY = event.getRawY();

            // Anchor tracking runs on every event until the gesture's first move, so the anchor is
            // the window position before dragging began.
            if (moveFlag == 0) {
                anchorX = layoutParams.x;
                anchorY = layoutParams.y;
            }

            // Removes the fill-after hide translation so the icon is drawn whole at its real
            // window position while being touched.
            iconView.clearAnimation();
            if (messageBadge != null) {
                messageBadge.clearAnimation();
            }

            if (action == MotionEvent.ACTION_DOWN) {
                touchStartX = event.getX();
                touchStartY = event.getY();

                // Raw screen coordinates are used because the window itself moves; view-local
                // coordinates would shift along with it.
                rawDownX = rawX;
                rawDownY = rawY;
                winDownX = layoutParams.x;
                winDownY = layoutParams.y;
                downRawX = (int) rawX;
                downRawY = (int) rawY;
            } else if (action == MotionEvent.ACTION_MOVE) {
                // A drag cancels any pending auto-hide so the icon cannot slide away mid-gesture.
                if (hideHandler != null) {
                    hideHandler.removeCallbacksAndMessages(null);
                }
                // Example: press at raw x 500 with window x 100, finger now at 560, so moveX = 60
                // and the window moves to x 160.
                int moveX = (int) (rawX - rawDownX);
                int moveY = (int) (rawY - rawDownY);
                layoutParams.x = winDownX + moveX;
                layoutParams.y = winDownY + moveY;
                moveFlag = 1;
                windowManager.updateViewLayout(rootView, layoutParams);
                iconView.invalidate();
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                // Remembers the pre-panel position before the tap branch overwrites x and y with
                // the screen centre.
                savedX = layoutParams.x;
                savedY = layoutParams.y;
                // released within 20px of the press point: treat as a tap and open the settings panel
                if (winDownX - 20 < layoutParams.x && winDownX + 20 > layoutParams.x && winDownY - 20 < layoutParams.y && winDownY + 20 > layoutParams.y) {
                    if (messageBadge != null) {
                        messageBadge.hide();
                    }
                    // These centre values are never shown: the icon window is removed below, and
                    // restoreView reapplies savedX/savedY before re-adding it.
                    layoutParams.x = halfScreenWidth;
                    layoutParams.y = halfScreenHeight;

                    // The popup is full screen and focusable; a non-null background drawable is
                    // what lets a PopupWindow react to outside touches and the back key on older
                    // platform versions.
                    popupWindow = new PopupWindow(settingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setTouchable(true);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View touchedView, MotionEvent touchEvent) {
                            // ACTION_OUTSIDE dismisses the panel and restores the saved icon
                            // position; any other event returns false and goes on to the panel's
                            // own views.
                            if (touchEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                if (popupWindow != null) {
                                    popupWindow.dismiss();
                                    layoutParams.x = savedX;
                                    layoutParams.y = savedY;
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                    popupWindow.setContentView(settingView);
                    // Example: with halfScreenWidth 540, anchorX 700 becomes 540 and anchorX -800
                    // becomes -540; values already inside the range are left as they are.
                    if (Math.abs(anchorX) > halfScreenWidth) {
                        if (anchorX > 0) {
                            anchorX = halfScreenWidth;
                        } else {
                            anchorX = -halfScreenWidth;
                        }
                    }
                    if (Math.abs(anchorY) > halfScreenHeight) {
                        if (anchorY > 0) {
                            anchorY = halfScreenHeight;
                        } else {
                            anchorY = -halfScreenHeight;
                        }
                    }
                    // Removal must come before showing the panel because restoreView calls addView
                    // on dismiss, which would throw if rootView were still attached.
                    windowManager.removeView(rootView);
                    if (popupWindow != null) {
                        popupWindow.showAtLocation(settingView, Gravity.CENTER, 0, 0);
                    }
                    // Schedules the task every 100 ms starting at once; it is created only when no
                    // timer is running, so repeated taps do not stack timers.
                    if (timer == null) {
                        timer = new Timer();
                        timerTask = new IconTimerTask(EasyTouchView.this);
                        timer.schedule(timerTask, 0L, 100L);
                    }
                    // Every way the panel closes, including the open* handlers, goes through this
                    // listener and re-adds the icon window at savedX/savedY.
                    popupWindow.setOnDismissListener(() -> restoreView());
                } else {
                    // dragged: snap the icon to the nearest screen edge
                    moveFlag = 0;
                    // Release bands by raw y: top quarter snaps to the top edge, the rest of the
                    // upper half and lower half snap to the nearer side, the bottom quarter snaps
                    // to the bottom. Example with screenHeight 1920: y 400 is top, y 1000 is a
                    // side snap, y 1700 is bottom; exactly 960 matches no band and keeps the
                    // dragged position.
                    if (rawY < screenHeight / 2) {
                        if (rawY < screenHeight / 4) {
                            // Keeps the finger's horizontal position, minus the in-icon offset,
                            // and pins only y to the top edge.
                            layoutParams.x = (int) (rawX - touchStartX);
                            if (!hasNotch()) {
                                layoutParams.y = 0;
                            } else if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                                // On API 28 and later y stays 0 even with a notch; only API 27 and
                                // below shift it down by notchHeight.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                                    layoutParams.y = 0;
                                } else {
                                    layoutParams.y = notchHeight;
                                }
                            } else {
                                layoutParams.y = 0;
                            }
                        } else {
                            // Side choice is by the finger's raw x against half the width.
                            if (rawX < screenWidth / 2) {
                                if (!hasNotch()) {
                                    layoutParams.x = 0;
                                } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                                        layoutParams.x = 0;
                                    } else {
                                        layoutParams.x = notchHeight;
                                    }
                                } else {
                                    layoutParams.x = 0;
                                }
                            } else {
                                if (!hasNotch()) {
                                    // Setting x to the full width relies on the WindowManager
                                    // keeping the window on screen, which leaves the icon at the
                                    // right edge.
                                    layoutParams.x = screenWidth;
                                } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                    // Example: width 2340 with notchHeight 80 puts x at 2180,
                                    // leaving room for the cutout on that side in landscape.
                                    layoutParams.x = screenWidth - notchHeight * 2;
                                } else {
                                    layoutParams.x = screenWidth;
                                }
                            }
                            if (!hasNotch()) {
                                // Vertical position follows the finger minus the in-icon offset;
                                // on API 28+ portrait with a notch, notchHeight is also
                                // subtracted.
                                layoutParams.y = (int) (rawY - touchStartY);
                            } else if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                                    layoutParams.y = (int) (rawY - touchStartY - notchHeight);
                                } else {
                                    layoutParams.y = (int) (rawY - touchStartY);
                                }
                            } else {
                                layoutParams.y = (int) (rawY - touchStartY);
                            }
                        }
                    } else if (rawY > screenHeight / 2) {
                        // Bottom quarter: distance from the bottom edge under a quarter height,
                        // e.g. y 1700 of 1920 leaves 220, under 480.
                        if (screenHeight - rawY < screenHeight / 4) {
                            layoutParams.x = (int) (rawX - touchStartX);
                            // Portrait with a notch lifts the icon above the navigation bar, or
                            // above twice notchHeight when the system reports no bar height.
                            if (hasNotch() && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                                if (getNavigationBarHeight() != 0) {
                                    layoutParams.y = screenHeight - getNavigationBarHeight();
                                } else {
                                    layoutParams.y = screenHeight - notchHeight * 2;
                                }
                            } else {
                                layoutParams.y = screenHeight;
                            }
                        } else {
                            if (rawX < screenWidth / 2) {
                                // x is 0 unless rotation is ROTATION_270, or ROTATION_90 with a notch. In
                                // those cases notchHeight is used only up to API 27.
                                if ((!hasNotch() || rotation != Surface.ROTATION_90) && rotation != Surface.ROTATION_270) {
                                    layoutParams.x = 0;
                                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                                    layoutParams.x = notchHeight;
                                } else {
                                    layoutParams.x = 0;
                                }
                            } else {
                                if (!hasNotch()) {
                                    layoutParams.x = screenWidth;
                                } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                    layoutParams.x = screenWidth - notchHeight * 2;
                                } else {
                                    layoutParams.x = screenWidth;
                                }
                            }
                            if (!hasNotch()) {
                                layoutParams.y = (int) (rawY - touchStartY);
                            } else if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                                    layoutParams.y = (int) (rawY - touchStartY - notchHeight);
                                } else {
                                    layoutParams.y = (int) (rawY - touchStartY);
                                }
                            } else {
                                layoutParams.y = (int) (rawY - touchStartY);
                            }
                        }
                    }
                    // Applies whichever snap position was chosen; for a release exactly at half
                    // height it reapplies the dragged position unchanged.
                    windowManager.updateViewLayout(rootView, layoutParams);
                }
                // Any release, tap or drag, replaces the pending hide with a new one keyed to this
                // release's band.
                if (context != null && rootView != null) {
                    if (hideHandler != null) {
                        hideHandler.removeCallbacksAndMessages(null);
                    }
                    hideHandler = new Handler();
                    // after 5 seconds, slide the icon half off the edge it rests on
                    hideHandler.postDelayed(() -> {
                        // The lambda keeps the rawX and rawY of this release, so after 5 seconds
                        // it slides toward the edge chosen at release time, by half the icon's
                        // size over one second, and fill-after keeps it there.
                        TranslateAnimation translateAnimation = null;
                        if (rawY < screenHeight / 2) {
                            if (rawY < screenHeight / 4) {
                                // refreshes notchHeight
                                hasNotch();
                                // Top band: landscape always slides up; portrait slides up only
                                // without a notch, so a portrait icon under a notch stays fully
                                // visible.
                                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                    float f = -(iconView.getHeight() / 2);
                                    translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, f);
                                    translateAnimation.setFillAfter(true);
                                    translateAnimation.setDuration(1000L);
                                    iconView.startAnimation(translateAnimation);
                                    if (messageBadge != null && messageBadge.shown) {
                                        messageBadge.startAnimation(translateAnimation);
                                    }
                                } else if (!hasNotch()) {
                                    float f = -(iconView.getHeight() / 2);
                                    translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, f);
                                    translateAnimation.setFillAfter(true);
                                    translateAnimation.setDuration(1000L);
                                    iconView.startAnimation(translateAnimation);
                                    if (messageBadge != null && messageBadge.shown) {
                                        messageBadge.startAnimation(translateAnimation);
                                    }
                                }
                            } else {
                                // refreshes notchHeight
                                hasNotch();
                                // Side band: landscape slides sideways only without a notch;
                                // portrait always slides toward the nearer side.
                                if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
                                    if (!hasNotch()) {
                                        if (rawX < screenWidth / 2) {
                                            float f = -(iconView.getWidth() / 2);
                                            translateAnimation = new TranslateAnimation(0.0f, f, 0.0f, 0.0f);
                                            translateAnimation.setFillAfter(true);
                                            translateAnimation.setDuration(1000L);
                                            iconView.startAnimation(translateAnimation);
                                            if (messageBadge != null && messageBadge.shown) {
                                                messageBadge.startAnimation(translateAnimation);
                                            }
                                        } else {
                                            // Integer division happens before the float
                                            // conversion, so a 67px-wide icon slides by 33px.
                                            float f = iconView.getWidth() / 2;
                                            translateAnimation = new TranslateAnimation(0.0f, f, 0.0f, 0.0f);
                                            translateAnimation.setFillAfter(true);
                                            translateAnimation.setDuration(1000L);
                                            iconView.startAnimation(translateAnimation);
                                            if (messageBadge != null && messageBadge.shown) {
                                                messageBadge.startAnimation(translateAnimation);
                                            }
                                        }
                                    }
                                } else {
                                    if (rawX < screenWidth / 2) {
                                        float f = -(iconView.getWidth() / 2);
                                        translateAnimation = new TranslateAnimation(0.0f, f, 0.0f, 0.0f);
                                        translateAnimation.setFillAfter(true);
                                        translateAnimation.setDuration(1000L);
                                        iconView.startAnimation(translateAnimation);
                                        if (messageBadge != null && messageBadge.shown) {
                                            messageBadge.startAnimation(translateAnimation);
                                        }
                                    } else {
                                        float f = iconView.getWidth() / 2;
                                        translateAnimation = new TranslateAnimation(0.0f, f, 0.0f, 0.0f);
                                        translateAnimation.setFillAfter(true);
                                        translateAnimation.setDuration(1000L);
                                        iconView.startAnimation(translateAnimation);
                                        if (messageBadge != null && messageBadge.shown) {
                                            messageBadge.startAnimation(translateAnimation);
                                        }
                                    }
                                }
                            }
                        } else if (rawY > screenHeight / 2) {
                            if (screenHeight - rawY < screenHeight / 4) {
                                // refreshes notchHeight
                                hasNotch();
                                // Bottom band mirrors the top: a positive offset moves the icon
                                // down, with the same notch rules per rotation.
                                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                    float f = iconView.getHeight() / 2;
                                    translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, f);
                                    translateAnimation.setFillAfter(true);
                                    translateAnimation.setDuration(1000L);
                                    iconView.startAnimation(translateAnimation);
                                    if (messageBadge != null && messageBadge.shown) {
                                        messageBadge.startAnimation(translateAnimation);
                                    }
                                } else if (!hasNotch()) {
                                    float f = iconView.getHeight() / 2;
                                    translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, f);
                                    translateAnimation.setFillAfter(true);
                                    translateAnimation.setDuration(1000L);
                                    iconView.startAnimation(translateAnimation);
                                    if (messageBadge != null && messageBadge.shown) {
                                        messageBadge.startAnimation(translateAnimation);
                                    }
                                }
                            } else {
                                // refreshes notchHeight
                                hasNotch();
                                // Same side-band rules as the upper half, keyed on the release's
                                // raw x.
                                if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
                                    if (!hasNotch()) {
                                        if (rawX < screenWidth / 2) {
                                            float f = -(iconView.getWidth() / 2);
                                            translateAnimation = new TranslateAnimation(0.0f, f, 0.0f, 0.0f);
                                            translateAnimation.setFillAfter(true);
                                            translateAnimation.setDuration(1000L);
                                            iconView.startAnimation(translateAnimation);
                                            if (messageBadge != null && messageBadge.shown) {
                                                messageBadge.startAnimation(translateAnimation);
                                            }
                                        } else {
                                            float f = iconView.getWidth() / 2;
                                            translateAnimation = new TranslateAnimation(0.0f, f, 0.0f, 0.0f);
                                            translateAnimation.setFillAfter(true);
                                            translateAnimation.setDuration(1000L);
                                            iconView.startAnimation(translateAnimation);
                                            if (messageBadge != null && messageBadge.shown) {
                                                messageBadge.startAnimation(translateAnimation);
                                            }
                                        }
                                    }
                                } else {
                                    if (rawX < screenWidth / 2) {
                                        float f = -(iconView.getWidth() / 2);
                                        translateAnimation = new TranslateAnimation(0.0f, f, 0.0f, 0.0f);
                                        translateAnimation.setFillAfter(true);
                                        translateAnimation.setDuration(1000L);
                                        iconView.startAnimation(translateAnimation);
                                        if (messageBadge != null && messageBadge.shown) {
                                            messageBadge.startAnimation(translateAnimation);
                                        }
                                    } else {
                                        float f = iconView.getWidth() / 2;
                                        translateAnimation = new TranslateAnimation(0.0f, f, 0.0f, 0.0f);
                                        translateAnimation.setFillAfter(true);
                                        translateAnimation.setDuration(1000L);
                                        iconView.startAnimation(translateAnimation);
                                        if (messageBadge != null && messageBadge.shown) {
                                            messageBadge.startAnimation(translateAnimation);
                                        }
                                    }
                                }
                            }
                        }
                    }, 5000L);
                }
                // Only ACTION_DOWN and ACTION_UP reach this point; ACTION_MOVE returned early
                // after updating the window.
                iconView.invalidate();
            } else {
                // Cancel and other actions are consumed without changing position or timers.
                return true;
            }
            rootView.invalidate();
            return true;
        }

        // Puts the icon window back at its pre-panel spot; it is only safe to call after the tap
        // path removed rootView, since adding an attached view throws.
        private void restoreView() {
            layoutParams.x = savedX;
            layoutParams.y = savedY;
            if (context != null) {
                windowManager.addView(rootView, layoutParams);
            }
        }
    };

    /**
     * Bound to the looper of the thread that constructs the view. Message 0 resets the icon
     * background to the box_n drawable and stops the timer; message 1 resets the background only,
     * leaving the timer running.
     */
    public Handler iconHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                int boxId = context.getResources().getIdentifier("box_n", "drawable", context.getPackageName());
                iconView.setBackgroundDrawable(EasyTouchView.this.getResources().getDrawable(boxId));
                stopTimer();
            } else if (message.what == 1) {
                int boxId = context.getResources().getIdentifier("box_n", "drawable", context.getPackageName());
                iconView.setBackgroundDrawable(EasyTouchView.this.getResources().getDrawable(boxId));
            }
        }
    };

    /**
     * The context is cast to Activity in many places, so it must be one; preferences must be ready
     * before initView, which reads the unread-message flag.
     */
    public EasyTouchView(Context context, CloseListener closeListener) {
        super(context);
        this.context = context;
        this.closeListener = closeListener;
        preferences = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        Activity activity = (Activity) context;
    }

    /**
     * Builds the panel contents for the current orientation; run it again after a rotation, since
     * the layout and drawable choices depend on the orientation at call time.
     */
    public final void buildSettingView() {
        Configuration configuration = getResources().getConfiguration();
        settingLayoutRes = context.getResources().getIdentifier("show_setting_table", "layout", context.getPackageName());
        int resId = context.getResources().getIdentifier("setting_table", "id", context.getPackageName());
        settingView = LayoutInflater.from(context).inflate(settingLayoutRes, null);

        int resIdBackground = context.getResources().getIdentifier("bg_p", "drawable", context.getPackageName());
        settingView.setBackgroundResource(resIdBackground);
        int resIdVersion = context.getResources().getIdentifier("show_sdk_version", "id", context.getPackageName());
        versionText = settingView.findViewById(resIdVersion);
        // Only the part before the first underscore is shown, e.g. "1.0_x" shows "1.0"; a missing
        // key shows the default text "null".
        String[] versionParts = preferences.getString("Version", "null").split("_");
        if (versionText != null) {
            versionText.setText(versionParts[0]);
        }
        int resIdCancel = context.getResources().getIdentifier("closeBtn", "id", context.getPackageName());
        closeButton = settingView.findViewById(resIdCancel);
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> {
                dismissPopup(v);
            });
        }
        int idPrivacy = context.getResources().getIdentifier("btnPrivacy", "id", context.getPackageName());
        Button btnPrivacy = settingView.findViewById(idPrivacy);
        btnPrivacy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getPrivacyUri());
                Intent intent=new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        });

        // Order here fixes slot order: account, order records, service, fans; each flag must be
        // exactly "1".
        ArrayList<String> tableviewList = new ArrayList<>();
        if (preferences.getString("Float_Acc", "").equals("1")) {
            tableviewList.add("show_accountmanager_button");
        }
        if (preferences.getString("Float_Order", "").equals("1")) {
            tableviewList.add("show_orderrecords_button");
        }
        if (preferences.getString("Float_Service", "").equals("1")) {
            tableviewList.add("show_service_button");
        }
        if (preferences.getString("Float_Fans", "").equals("1")) {
            tableviewList.add("show_fanspage_button");
        }
        String[] setting = tableviewList.toArray(new String[tableviewList.size()]);

        settingTable = settingView.findViewById(resId);
        settingTable.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

        // Only three or four buttons get explicit margins; any other count keeps zero margins.
        // Example: three buttons in landscape at 480 dpi get 110dp = 330px on each side.
        if ((setting.length == 4) && (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            params.setMargins(24, 12, 24, 48);
        } else if ((setting.length == 3) && (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            params.setMargins(dpToPx(110f), 0, dpToPx(110f), 0);
        } else if ((setting.length == 4) && (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            params.setMargins(8, 12, 8, 12);
        } else if ((setting.length == 3) && (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            params.setMargins(8, 20, 8, 20);
        }

        // always four slots; unused ones are hidden
        for (int slot = 0; slot < 4; slot++) {
            ImageButton imageButton = new ImageButton(this.context);
            if (setting.length > slot) {
                // Slot ids are 1 to 4 in slot order, so findViewById on settingView later finds
                // each button by the id stored in its field.
                imageButton.setId(slot + 1);
                if (setting[slot].equals("show_accountmanager_button")) {
                    accountButtonId = imageButton.getId();
                }
                if (setting[slot].equals("show_orderrecords_button")) {
                    orderButtonId = imageButton.getId();
                }
                if (setting[slot].equals("show_service_button")) {
                    serviceButtonId = imageButton.getId();
                }
                if (setting[slot].equals("show_fanspage_button")) {
                    fansButtonId = imageButton.getId();
                }
            } else {
                imageButton.setId(slot + 1);
                // Hidden slots are still added with their ids, keeping the four-id numbering
                // fixed.
                imageButton.setVisibility(View.GONE);
            }
            settingTable.addView(imageButton, params);
        }

        // Visible buttons later receive these params in place of the slot params: landscape wraps
        // content with 12dp side margins, portrait adds weight 1 so the buttons share the row.
        LinearLayout.LayoutParams buttonLayoutParams = null;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            buttonLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.setMargins(dpToPx(12f), 0, dpToPx(12f), 0);
        } else {
            buttonLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            buttonLayoutParams.setMargins(10, 32, 10, 32);
        }

        if (accountButtonId != 0) {
            // Landscape uses the base drawable with no padding; portrait uses the "_p" drawable on
            // a transparent background with 4px padding.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ImageButton imgbtn_accountmanager = settingView.findViewById(this.accountButtonId);
                imgbtn_accountmanager.setImageResource(context.getResources().getIdentifier("button_accountinformation", "drawable", context.getPackageName()));
                imgbtn_accountmanager.setScaleType(ImageButton.ScaleType.CENTER_CROP);
                imgbtn_accountmanager.setAdjustViewBounds(true);
                imgbtn_accountmanager.setPadding(0, 0, 0, 0);
                imgbtn_accountmanager.setLayoutParams(buttonLayoutParams);
                imgbtn_accountmanager.setOnClickListener(paramView -> {
                    openAccountManager(paramView);
                });
            } else {
                ImageButton imgbtn_accountmanager = settingView.findViewById(this.accountButtonId);
                imgbtn_accountmanager.setImageResource(context.getResources().getIdentifier("button_accountinformation_p", "drawable", context.getPackageName()));
                imgbtn_accountmanager.setBackgroundColor(Color.TRANSPARENT);
                imgbtn_accountmanager.setScaleType(ImageButton.ScaleType.CENTER_CROP);
                imgbtn_accountmanager.setAdjustViewBounds(true);
                imgbtn_accountmanager.setPadding(4, 4, 4, 4);
                imgbtn_accountmanager.setLayoutParams(buttonLayoutParams);
                imgbtn_accountmanager.setOnClickListener(paramView -> {
                    openAccountManagerAlt(paramView);
                });
            }
        }

        if (orderButtonId != 0) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ImageButton imgbtn_orderrecord = settingView.findViewById(orderButtonId);
                imgbtn_orderrecord.setImageResource(context.getResources().getIdentifier("button_purchasedinformation", "drawable", context.getPackageName()));
                imgbtn_orderrecord.setScaleType(ImageButton.ScaleType.CENTER_CROP);
                imgbtn_orderrecord.setAdjustViewBounds(true);
                imgbtn_orderrecord.setPadding(0, 0, 0, 0);
                imgbtn_orderrecord.setLayoutParams(buttonLayoutParams);
                imgbtn_orderrecord.setOnClickListener(paramView -> {
                    openOrderRecords(paramView);
                });
            } else {
                ImageButton imgbtn_orderrecord = settingView.findViewById(orderButtonId);
                imgbtn_orderrecord.setImageResource(context.getResources().getIdentifier("button_purchasedinformation_p", "drawable", context.getPackageName()));
                imgbtn_orderrecord.setBackgroundColor(Color.TRANSPARENT);
                imgbtn_orderrecord.setScaleType(ImageButton.ScaleType.CENTER_CROP);
                imgbtn_orderrecord.setAdjustViewBounds(true);
                imgbtn_orderrecord.setPadding(4, 4, 4, 4);
                imgbtn_orderrecord.setLayoutParams(buttonLayoutParams);
                imgbtn_orderrecord.setOnClickListener(paramView -> {
                    openOrderRecordsAlt(paramView);
                });
            }
        }

        if (serviceButtonId != 0) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ImageButton imgbtn_service = settingView.findViewById(serviceButtonId);
                // The service button carries its own "1" badge when the unread-message flag is
                // set; openServicePage hides it.
                if (preferences.getBoolean("hasMessage", false)) {
                    serviceBadge = new BadgeView(context, imgbtn_service);
                    serviceBadge.setText("1");
                    serviceBadge.setBadgeMargin(10);
                    serviceBadge.show();
                }
                imgbtn_service.setImageResource(context.getResources().getIdentifier("button_serviceinformation", "drawable", context.getPackageName()));
                imgbtn_service.setScaleType(ImageButton.ScaleType.CENTER_CROP);
                imgbtn_service.setAdjustViewBounds(true);
                imgbtn_service.setPadding(0, 0, 0, 0);
                imgbtn_service.setLayoutParams(buttonLayoutParams);
                imgbtn_service.setOnClickListener(paramView -> {
                    openServicePage(paramView);
                });
            } else {
                ImageButton imgbtn_service = settingView.findViewById(serviceButtonId);
                if (preferences.getBoolean("hasMessage", false)) {
                    serviceBadge = new BadgeView(context, imgbtn_service);
                    serviceBadge.setText("1");
                    serviceBadge.setBadgeMargin(10);
                    serviceBadge.show();
                }
                imgbtn_service.setImageResource(context.getResources().getIdentifier("button_serviceinformation_p", "drawable", context.getPackageName()));
                imgbtn_service.setBackgroundColor(Color.TRANSPARENT);
                imgbtn_service.setScaleType(ImageButton.ScaleType.CENTER_CROP);
                imgbtn_service.setAdjustViewBounds(true);
                imgbtn_service.setPadding(4, 4, 4, 4);
                imgbtn_service.setLayoutParams(buttonLayoutParams);
                imgbtn_service.setOnClickListener(paramView -> {
                    openServicePageAlt(paramView);
                });
            }
        }

        if (fansButtonId != 0) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ImageButton imgbtn_fans = settingView.findViewById(fansButtonId);
                imgbtn_fans.setImageResource(context.getResources().getIdentifier("button_fansinformation", "drawable", context.getPackageName()));
                imgbtn_fans.setScaleType(ImageButton.ScaleType.CENTER_CROP);
                imgbtn_fans.setAdjustViewBounds(true);
                imgbtn_fans.setPadding(0, 0, 0, 0);
                imgbtn_fans.setLayoutParams(buttonLayoutParams);
                imgbtn_fans.setOnClickListener(paramView -> {
                    openFansPage(paramView);
                });
            } else {
                ImageButton imgbtn_fans = settingView.findViewById(fansButtonId);
                imgbtn_fans.setImageResource(context.getResources().getIdentifier("button_fansinformation_p", "drawable", context.getPackageName()));
                imgbtn_fans.setBackgroundColor(Color.TRANSPARENT);
                imgbtn_fans.setScaleType(ImageButton.ScaleType.CENTER_CROP);
                imgbtn_fans.setAdjustViewBounds(true);
                imgbtn_fans.setPadding(4, 4, 4, 4);
                imgbtn_fans.setLayoutParams(buttonLayoutParams);
                imgbtn_fans.setOnClickListener(paramView -> {
                    openFansPageAlt(paramView);
                });
            }
        }
    }


    /**
     * Closes the panel from the close button; dismissal also triggers restoreView through the
     * dismiss listener, so the icon comes back at savedX/savedY.
     */
    private void dismissPopup(View paramView) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            layoutParams.x = savedX;
            layoutParams.y = savedY;
        }
    }

    /**
     * Closes the panel, hides the icon, and opens the news page in fans mode with the stored game
     * id; request code 1 returns the result to the host Activity.
     */
    private void openFansPageAlt(View paramView) {
        popupWindow.dismiss();
        rootView.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(context, NewsPage.class);
        gameId = preferences.getString("GameID", "");
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("fansflag", "fansflag");
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Same flow as the other shortcuts, without extras: panel closed, icon hidden, account page
     * started for result.
     */
    private void openAccountManager(View paramView) {
        popupWindow.dismiss();
        rootView.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(context, AccountManager.class);
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Portrait-layout variant; same behaviour as openAccountManager.
     */
    private void openAccountManagerAlt(View paramView) {
        popupWindow.dismiss();
        rootView.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(context, AccountManager.class);
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Passes the stored game id, or an empty string if none is stored, to the order records page.
     */
    private void openOrderRecords(View paramView) {
        popupWindow.dismiss();
        rootView.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(context, OrderRecords.class);
        gameId = preferences.getString("GameID", "");
        intent.putExtra("GAME_ID", gameId);
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Portrait-layout variant; same behaviour as openOrderRecords.
     */
    private void openOrderRecordsAlt(View paramView) {
        popupWindow.dismiss();
        rootView.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(context, OrderRecords.class);
        gameId = preferences.getString("GameID", "");
        intent.putExtra("GAME_ID", gameId);
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Clears the service button's badge, then passes game id, server id and character name from
     * preferences, each defaulting to an empty string.
     */
    private void openServicePage(View paramView) {
        if (serviceBadge != null) {
            serviceBadge.hide();
        }
        popupWindow.dismiss();
        rootView.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(context, sdk_service.class);
        gameId = preferences.getString("GameID", "");
        serverId = preferences.getString("server_id", "");
        characterName = preferences.getString("chaname", "");
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", characterName);
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Portrait-layout variant; same behaviour as openServicePage.
     */
    private void openServicePageAlt(View paramView) {
        if (serviceBadge != null) {
            serviceBadge.hide();
        }
        popupWindow.dismiss();

        rootView.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(context, sdk_service.class);
        gameId = preferences.getString("GameID", "");
        serverId = preferences.getString("server_id", "");
        characterName = preferences.getString("chaname", "");
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", characterName);
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Landscape-layout counterpart of openFansPageAlt with the same extras.
     */
    private void openFansPage(View paramView) {
        popupWindow.dismiss();
        rootView.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(context, NewsPage.class);
        gameId = preferences.getString("GameID", "");
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("fansflag", "fansflag");
        ((Activity) context).startActivityForResult(intent, 1);
    }

    private String getPrivacyUri() {
        String gid = preferences.getString("GameID", "");
        String privacyUri = "";
        switch (gid) {
            case "NBJ":
                privacyUri = "https://game-one.example/privacy";
                break;
            case "NBK":
                privacyUri = "https://game-two.example/privacy";
                break;
            default: // other games: host built from the reversed package name
                String pName = context.getPackageName();
                String[] packageArray = pName.split("\\.");
                privacyUri = "https://"+packageArray[2]+"."+packageArray[1]+"."+packageArray[0]+".tw/privacy";
                break;
        }
        return privacyUri;
    }

    /**
     * Reads the platform's navigation bar height dimension; 0 when the platform does not define
     * it, which callers treat as "no bar".
     */
    private int getNavigationBarHeight() {
        int identifier = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (identifier > 0) {
            return getResources().getDimensionPixelSize(identifier);
        }
        return 0;
    }

    /**
     * Initial auto-hide: slides the icon and any badge up by half the icon height over one second
     * and keeps it there.
     */
    private void slideIconUp() {
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (-(iconView.getHeight() / 2)));
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(1000L);
        iconView.startAnimation(translateAnimation);
        if (messageBadge != null) {
            messageBadge.startAnimation(translateAnimation);
        }
    }

    /**
     * Same upward half-height slide, scheduled by initView for landscape with a notch.
     */
    private void slideIconUpAlt() {
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (-(iconView.getHeight() / 2)));
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(1000L);
        iconView.startAnimation(translateAnimation);
        if (messageBadge != null) {
            messageBadge.startAnimation(translateAnimation);
        }
    }

    /**
     * Uses the system display metrics, not the Activity's resources. Example: 24dp at 480 dpi is
     * 24 * 3 = 72px, rounded to the nearest integer.
     */
    public final int dpToPx(float dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.densityDpi / 160.0f));
    }

    /**
     * Cancels and clears both the task and the timer so the tap path's null check creates fresh
     * ones next time; safe to call when neither exists.
     */
    public final void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Callback the host supplies through the constructor, taking a boolean close state.
     */
    public interface CloseListener {
        void OnCloseService(boolean closed);
    }
}
