/*
 * Resolves its layout and its messagedialog_title, messagedialog_message and messagedialog_ok
 * views by name in the host package at run time. If any of these is missing, findViewById returns
 * null and the setText or setOnClickListener call on it throws.
 */
package app.floatview;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A message with a title and one OK button. The OK button hands over to the listener, which
 * dismisses the dialog itself; with no listener the dialog just closes.
 */
public class MessageDialog extends Dialog {
    /**
     * Read at click time, so it may be set after construction. When it is set, closing the dialog
     * is left to the listener.
     */
    public DialogListener listener;

    public interface DialogListener {
        void onDismiss();
    }

    public MessageDialog(Context context, String title, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(context.getResources().getIdentifier("messagedialog", "layout", context.getPackageName()));
        // Only outside touches are blocked. The back key can still cancel the dialog, and that
        // path does not reach the listener.
        setCanceledOnTouchOutside(false);
        TextView titleView = findViewById(context.getResources().getIdentifier("messagedialog_title", "id", context.getPackageName()));
        TextView messageView = findViewById(context.getResources().getIdentifier("messagedialog_message", "id", context.getPackageName()));
        Button okButton = findViewById(context.getResources().getIdentifier("messagedialog_ok", "id", context.getPackageName()));
        titleView.setText(title);
        messageView.setText(message);
        okButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDismiss();
            } else {
                dismiss();
            }
        });
    }
}
