/*
 * Shows a message dialog from a custom layout with an optional positive and an optional negative
 * button. The dialog is created and shown first, then its content view is replaced and each button
 * is filled in or hidden according to its caption. Each button calls its listener, if one was
 * given, with the dialog and its button constant, then dismisses the dialog.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.softstargames.mswd.R;

public class UniAlertDialog {
    /**
     * Activity that owns the dialog window; show fails when that window is no longer valid.
     */
    private Activity mContext;

    public UniAlertDialog(Activity context) {
        mContext = context;
    }


    public void alert(
            String message,
            String ok_caption,
            String cancel_caption,
            DialogInterface.OnClickListener ok_listener,
            DialogInterface.OnClickListener cancel_listener,
            boolean cancelable) {

        // A null or empty message shows nothing and calls no listener.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(cancelable);
        final AlertDialog alert = builder.create();
        // If showing fails, for example BadTokenException when the activity window is gone, the
        // method returns before any layout or listener is set.
        try {
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        alert.setContentView(R.layout.ntunisdk_scanner_dialog);

        // A transparent window background leaves only the custom layout visible.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.getWindow().setGravity(Gravity.CENTER);

        TextView tvMessage = alert.findViewById(R.id.ntunisdk_scanner_alert_message);
        tvMessage.setText(message);

        final View sep = alert.findViewById(R.id.ntunisdk_scanner_alert_sep);
        // positive
        final TextView btnPositive = alert.findViewById(R.id.ntunisdk_scanner_alert_btn_positive);
        // A null caption hides this button together with the separator, so the separator stays
        // only when both captions are given.
        if (ok_caption != null) {
            btnPositive.setText(ok_caption);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ok_listener != null) {
                        // The listener runs before dismiss, so it can still use the dialog it is
                        // passed.
                        ok_listener.onClick(alert, DialogInterface.BUTTON_POSITIVE);
                    }
                    alert.dismiss();
                }
            });
            btnPositive.setVisibility(View.VISIBLE);
        } else {
            sep.setVisibility(View.GONE);
            btnPositive.setVisibility(View.GONE);
        }

        final TextView btnNegative = alert.findViewById(R.id.ntunisdk_scanner_alert_btn_negative);
        // negative
        if (cancel_caption != null) {
            btnNegative.setText(cancel_caption);
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cancel_listener != null) {
                        cancel_listener.onClick(alert, DialogInterface.BUTTON_NEGATIVE);
                    }
                    alert.dismiss();
                    btnNegative.setVisibility(View.VISIBLE);
                }
            });

        } else {
            // As with the positive side, a missing negative caption also hides the shared
            // separator.
            sep.setVisibility(View.GONE);
            btnNegative.setVisibility(View.GONE);
        }
    }
}
