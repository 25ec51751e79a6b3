/*
 * Resolves the policydialog layout and its title, text and close views by name in the host
 * package, then fills the body with the caller's text unchanged.
 */
package app.floatview;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/** Shows the member terms (type 1) or the privacy policy (type 2) in a scrolling text with a close button. */
public class PolicyDialog extends Dialog {

    public PolicyDialog(Context context, int type, String text) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(context.getResources().getIdentifier("policydialog", "layout", context.getPackageName()));
        TextView titleView = findViewById(context.getResources().getIdentifier("policydialog_title", "id", context.getPackageName()));
        TextView textView = findViewById(context.getResources().getIdentifier("policydialog_text", "id", context.getPackageName()));
        Button closeButton = findViewById(context.getResources().getIdentifier("policydialog_close", "id", context.getPackageName()));
        // Only type 1 gets the member-terms title; 2 and every other value get the privacy-policy
        // title.
        titleView.setText(type == 1 ? "使用者規範" : "隱私權政策");
        textView.setText(text);
        closeButton.setOnClickListener(v -> dismiss());
    }
}
