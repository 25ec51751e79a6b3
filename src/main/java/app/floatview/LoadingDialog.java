/*
 * Ties a delayed close to the dialog's lifecycle. show posts the close runnable on the main
 * looper, and onStop, which Dialog runs on every dismissal, removes it.
 */
package app.floatview;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

/**
 * A "處理中" spinner that closes itself 1.5 s after it is shown and then tells the listener, if
 * one is set. Dismissed earlier by its owner, it stays closed and tells nobody.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialogListener listener;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * listener is read when the runnable fires, so a listener set after show is still told.
     */
    private final Runnable close = () -> {
        dismiss();
        if (listener != null) {
            listener.onDismiss();
        }
    };

    public interface LoadingDialogListener {
        void onDismiss();
    }

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(context.getResources().getIdentifier("loadingdialog", "layout", context.getPackageName()));
        setCancelable(false);
    }

    @Override
    public void show() {
        super.show();
        // Each show posts another close. If show is called twice, the first close to fire
        // dismisses the dialog, and the onStop that dismiss triggers removes the other pending
        // close.
        handler.postDelayed(close, 1500);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(close);
    }
}
