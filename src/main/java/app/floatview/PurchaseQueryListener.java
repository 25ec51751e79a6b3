/*
 * Passes the purchase list from a billing query on to the IngamePayment it was built with. A
 * response code other than OK drops the answer without calling the payment.
 */
package app.floatview;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.dordetor.softstarsdk.IngamePayment;

import java.util.List;

/** IngamePayment's re-query of held purchases: hands them over to be consumed. */
public class PurchaseQueryListener implements PurchasesResponseListener {
    public final IngamePayment payment;

    public PurchaseQueryListener(IngamePayment payment) {
        this.payment = payment;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Called on OK even when the list is empty; handlePurchases gets the list as it came.
            payment.handlePurchases(list);
        }
    }
}
