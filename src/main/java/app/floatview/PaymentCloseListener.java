/*
 * Dialog button handler that finishes the dordetorPayment activity whichever button was pressed,
 * since the which argument is ignored.
 */
package app.floatview;

import android.content.DialogInterface;

import com.dordetor.softstarsdk.dordetorPayment;

public class PaymentCloseListener implements DialogInterface.OnClickListener
{
    public final dordetorPayment payment;

    public PaymentCloseListener(dordetorPayment payment) {
        this.payment = payment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        payment.finish();
    }
}
