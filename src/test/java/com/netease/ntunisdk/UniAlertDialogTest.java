/*
 * Checks UniAlertDialog.alert on a plain Robolectric activity. The message and captions land in
 * the layout's views, and each button calls its listener while the dialog is still showing, then
 * dismisses it. A null caption hides that button and the separator, and an empty or null message
 * shows no dialog at all. Both listeners log each click into clicks with its which value and
 * showing state.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static support.Harness.id;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UniAlertDialogTest {
    private final List<String> clicks = new ArrayList<>();
    /**
     * Field initialisers run for every test, so each test gets its own activity and click log.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private Dialog alert(String message, String ok, String cancel) {
        new UniAlertDialog(activity).alert(message, ok, cancel,
                (d, which) -> clicks.add("ok " + which + " " + ((Dialog) d).isShowing()),
                (d, which) -> clicks.add("cancel " + which + " " + ((Dialog) d).isShowing()), false);
        // Gives the dialog shown last, or null once ShadowDialog.reset has run and alert showed
        // none.
        return ShadowDialog.getLatestDialog();
    }

    private static TextView view(Dialog dialog, String idName) {
        // All the alert's views share the ntunisdk_scanner_alert_ prefix, so tests pass only the
        // rest.
        return dialog.findViewById(id("ntunisdk_scanner_alert_" + idName));
    }

    @Test
    public void alertShowsCaptionsCallsListenerThenDismisses() {
        Dialog dialog = alert("要離開遊戲嗎？", "確定", "取消");
        assertEquals("要離開遊戲嗎？", view(dialog, "message").getText().toString());
        assertEquals("確定", view(dialog, "btn_positive").getText().toString());
        assertEquals("取消", view(dialog, "btn_negative").getText().toString());
        view(dialog, "btn_positive").performClick();
        assertFalse(dialog.isShowing());
        dialog = alert("要離開遊戲嗎？", "確定", "取消");
        view(dialog, "btn_negative").performClick();
        assertFalse(dialog.isShowing());
        // Both listeners saw isShowing true, so the dialog is dismissed only after its listener
        // returns.
        assertEquals(List.of("ok " + DialogInterface.BUTTON_POSITIVE + " true",
                "cancel " + DialogInterface.BUTTON_NEGATIVE + " true"), clicks);
    }

    @Test
    public void nullCaptionHidesButtonAndSeparatorEmptyMessageShowsNothing() {
        Dialog dialog = alert("訊息", null, "取消");
        assertEquals(View.GONE, view(dialog, "btn_positive").getVisibility());
        assertEquals(View.GONE, dialog.findViewById(id("ntunisdk_scanner_alert_sep")).getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "btn_negative").getVisibility());
        dialog = alert("訊息", "確定", null);
        assertEquals(View.GONE, view(dialog, "btn_negative").getVisibility());
        assertEquals(View.GONE, dialog.findViewById(id("ntunisdk_scanner_alert_sep")).getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "btn_positive").getVisibility());
        // Clears Robolectric's record of shown dialogs, so the null results below show that these
        // alerts showed nothing.
        ShadowDialog.reset();
        assertNull(alert("", "確定", "取消"));
        assertNull(alert(null, "確定", "取消"));
    }
}
