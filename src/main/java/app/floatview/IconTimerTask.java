/*
 * Runs on the timer's thread, posting 1 or 0 to view.iconHandler depending on whether
 * view.popupWindow is showing, and leaves all icon work to that handler.
 */
package app.floatview;

import java.util.TimerTask;

/**
 * Ticks the floating icon while its popup is open: message 1 refreshes the icon, and message 0,
 * sent once the popup has closed, refreshes it and stops the timer.
 */
public class IconTimerTask extends TimerTask {
    public final EasyTouchView view;

    public IconTimerTask(EasyTouchView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.iconHandler.sendEmptyMessage(view.popupWindow.isShowing() ? 1 : 0);
    }
}
