/*
 * WebView client for the payment page that passes page-finished events on to the default
 * WebViewClient behaviour; the activity given to the constructor is not kept.
 */
package app.floatview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dordetor.softstarsdk.dordetorPayment;

public class PaymentWebViewClient extends WebViewClient {
    public PaymentWebViewClient(dordetorPayment activity) {
    }
    @Override
    public void onPageFinished(WebView view, String url) {

        String askPayUrl = "http://mpay.gameservice.example/pay/google/askpay";

        url.contains(askPayUrl);
        super.onPageFinished(view, url);
    }
}
