/*
 * Fetches this game's order list for the signed-in uid in one signed POST, then fills orderList
 * with one row per order, or a single note when there are none. Any failure, either an auth other
 * than 1 or an answer that cannot be read, is shown in a MessageDialog whose OK also closes the
 * screen through onDismiss. Rows are added in the order the server's array gives them.
 */
package com.dordetor.softstarsdk;

import app.floatview.MessageDialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player's orders of this game, newest first.
 */
public class OrderRecords extends Activity implements MessageDialog.DialogListener {
    public LinearLayout orderList;
    public MessageDialog messageDialog;
    public boolean useTestServer = AnalyticsApplication.isTestServer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FullScreen.show(this, "orderrecords");

        orderList = findViewById(getResources().getIdentifier("orderList", "id", getPackageName()));
        Button closeButton = findViewById(getResources().getIdentifier("closeBtn", "id", getPackageName()));
        closeButton.setOnClickListener(v -> finish());

        String gameId = getIntent().getStringExtra("GAME_ID");
        SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int type = preferences.getInt("LoginType", 0);
        // Same uid lookup as AccountManager: LoginType 4, 7 and 10 read Uid, Uid_7 and Uid_10, and
        // anything else reads Uid_0.
        String uid = preferences.getString(type == 4 ? "Uid" : (type == 7 ? "Uid_7" : (type == 10 ? "Uid_10" : "Uid_0")), "");

        // timecall is whole seconds since the epoch. It is sent as decimal text, both as a body
        // field and inside the signed string.
        long timecall = System.currentTimeMillis() / 1000L;
        // The hash input is uid, a fixed string, gameId and timecall, joined with no separator in
        // that order. For example, uid "u1", GameID "g1" and timecall 1000 hash "u1", the fixed
        // string, "g1" and "1000" run together. Any change to a field or to the order changes the
        // sign.
        String sign = IngamePayment.md5Hex(uid + "SIGN_KEY_PLACEHOLDER" + gameId + timecall);
        String url = useTestServer ?
                "https://mpay-ts.payments.example/mobile_main/order_list/" :
                "https://mpay.payments.example/mobile_main/order_list/";

        Ion.with(this)
                .load("POST", url)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("sign", sign)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .asString()
                .setCallback((e, result) -> showOrders(result));
    }

    private void showOrders(String result) {
        try {
            JSONObject response = new JSONObject(result);
            // auth is parsed from a string. Any value other than 1 shows the server's desc text
            // and stops; text that is not a number throws into the catch.
            if (Integer.parseInt(response.getString("auth")) != 1) {
                showMessageDialog("訂單記錄", response.getString("desc"));
                return;
            }
            // On success desc is an array, not text. Each element needs OrderID, FacPayID,
            // CreateDate and Status, or getString throws into the catch, which shows the failure
            // dialog and leaves rows already added in place.
            JSONArray orders = response.getJSONArray("desc");
            // An empty array adds only this note, since the loop below then runs zero times.
            if (orders.length() == 0) {
                TextView emptyText = new TextView(this);
                emptyText.setText("查無訂單記錄");
                emptyText.setPadding(0, 24, 0, 24);
                orderList.addView(emptyText);
            }
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, 12, 0, 12);
                addCell(row, order.getString("OrderID"));
                addCell(row, order.getString("FacPayID"));
                addCell(row, order.getString("CreateDate"));
                // Only Status "1" shows as completed; any other value, such as "0" or "2", shows
                // as not completed.
                addCell(row, "1".equals(order.getString("Status")) ? "已完成" : "未完成");
                orderList.addView(row);
            }
        } catch (Exception ex) {
            showMessageDialog("訂單記錄", "連線失敗，請確認您的網路狀態再重新嘗試");
        }
    }

    private void addCell(LinearLayout row, String text) {
        TextView cell = new TextView(this);
        cell.setText(text);
        // Width 0 with weight 1 gives each of the four cells an equal quarter of the row, whatever
        // the length of its text.
        row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * Each call creates a new dialog and overwrites messageDialog, so onDismiss dismisses only the
     * latest one.
     */
    public final void showMessageDialog(String title, String message) {
        messageDialog = new MessageDialog(this, title, message);
        messageDialog.listener = this;
        messageDialog.show();
    }

    @Override
    public void onDismiss() {
        // OK on the message closes the screen as well as the dialog.
        messageDialog.dismiss();
        finish();
    }
}
