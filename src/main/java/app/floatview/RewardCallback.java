/*
 * Completes a reward-serial request for RewardPage. It always dismisses the page's loading dialog
 * first, then parses the JSON reply, fills the serial number field only when auth is 1, and shows
 * desc in a result dialog.
 */
package app.floatview;

import com.koushikdutta.async.future.FutureCallback;
import com.dordetor.softstarsdk.RewardPage;

import org.json.JSONObject;

public class RewardCallback implements FutureCallback<String> {
    public final RewardPage page;

    public RewardCallback(RewardPage page) {
        this.page = page;
    }

    @Override
    public void onCompleted(Exception e, String result) {
        page.loadingDialog.dismiss();
        try {
            JSONObject object = new JSONObject(result);
            String auth = object.getString("auth");
            String desc = object.getString("desc");
            if (Integer.valueOf(auth) == 1) {
                String serNum = object.getString("SerNum");
                page.serialNumberInput.setText(serNum);
            }
            page.showResult("領獎中心", desc);
        } catch (Exception ex) {
            // Any failure ends here with a generic error message, including a null result after a
            // network exception, non-JSON text, a missing key or a non-numeric auth.
            page.showResult("領獎中心", "錯誤:取得序號出現錯誤");
        }
    }
}
