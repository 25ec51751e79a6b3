/*
 * Customer-service screen with two tabs that share one container. The question tab places a
 * QuestionFragment there. The history tab removes any fragment, shows the list view and fetches
 * the player's questions from the service-list endpoint. showQuestions parses the reply and stores
 * the question objects in questions in the same order as the list rows, so a tapped row's position
 * selects the JSON that showDetail passes to a HistoryDetailFragment. Opening the screen clears
 * the stored hasMessage flag. Server refusals and unreadable replies go through showMessageDialog,
 * whose dialog this activity dismisses in onDismiss.
 */
package com.dordetor.softstarsdk;

import app.floatview.HistoryDetailFragment;
import app.floatview.MessageDialog;
import app.floatview.QuestionFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customer service: the question tab (QuestionFragment) and the history tab (the player's questions;
 * one opens in HistoryDetailFragment).
 */
public class sdk_service extends FragmentActivity implements MessageDialog.DialogListener {
    public String gameId;
    public String serverId;
    public int containerId;
    public ListView historyList;
    /**
     * Parallel to the adapter rows: entry i here is row i. It is refilled on each successful
     * history load.
     */
    public List<JSONObject> questions = new ArrayList<>();
    public MessageDialog messageDialog;
    public boolean useTestServer = AnalyticsApplication.isTestServer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FullScreen.show(this, "sdk_service");

        // Clears the unread flag on entry; EasyTouchViewTest shows that the panel's message badge
        // follows this flag.
        getSharedPreferences("Preference", Context.MODE_PRIVATE).edit().putBoolean("hasMessage", false).apply();

        gameId = getIntent().getStringExtra("GAME_ID");
        serverId = getIntent().getStringExtra("server_id");

        // Resolved by name at runtime, like every view here; getIdentifier returns 0 when no such
        // resource exists.
        containerId = getResources().getIdentifier("serviceContainer", "id", getPackageName());
        historyList = findViewById(getResources().getIdentifier("historyList", "id", getPackageName()));
        Button questionTab = findViewById(getResources().getIdentifier("tabQuestion", "id", getPackageName()));
        Button historyTab = findViewById(getResources().getIdentifier("tabHistory", "id", getPackageName()));
        Button closeButton = findViewById(getResources().getIdentifier("closeBtn", "id", getPackageName()));

        questionTab.setOnClickListener(v -> showQuestion());
        historyTab.setOnClickListener(v -> showHistory());
        closeButton.setOnClickListener(v -> finish());
        // The row position indexes questions directly, which works only because both lists are
        // filled in the same loop.
        historyList.setOnItemClickListener((parent, view, position, id) -> showDetail(questions.get(position)));

        // The question tab is what the screen shows first.
        showQuestion();
    }

    /**
     * Hides the list first so a fragment never appears over it; replace drops whatever fragment
     * the container held.
     */
    private void showFragment(Fragment fragment) {
        historyList.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    private void showQuestion() {
        Bundle arguments = new Bundle();
        arguments.putString("GAME_ID", gameId);
        arguments.putString("server_id", serverId);
        QuestionFragment fragment = new QuestionFragment();
        fragment.setArguments(arguments);
        showFragment(fragment);
    }

    private void showDetail(JSONObject question) {
        Bundle arguments = new Bundle();
        arguments.putString("GAME_ID", gameId);
        // optString returns an empty string for a missing key instead of throwing. This fragment
        // gets the server under ServerID, while QuestionFragment gets it under server_id.
        arguments.putString("nid", question.optString("nid"));
        arguments.putString("ServerID", serverId);
        arguments.putString("status", question.optString("Status"));
        HistoryDetailFragment fragment = new HistoryDetailFragment();
        fragment.setArguments(arguments);
        showFragment(fragment);
    }

    private void showHistory() {
        // Removes the shown fragment so it does not cover the list; if the container is empty
        // there is nothing to remove.
        Fragment current = getSupportFragmentManager().findFragmentById(containerId);
        if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commit();
        }
        historyList.setVisibility(View.VISIBLE);

        SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int type = preferences.getInt("LoginType", 0);
        // The login type picks one suffix for all three keys: 4 uses none, 7 uses _7, 10 uses _10,
        // and anything else uses _0. For example, type 7 reads Uid_7, Token_7 and AccID_7.
        String suffix = type == 4 ? "" : (type == 7 ? "_7" : (type == 10 ? "_10" : "_0"));
        String uid = preferences.getString("Uid" + suffix, "");
        String token = preferences.getString("Token" + suffix, "");
        // The URL-encoded account id is both signed and sent as AccID, so the signature covers
        // exactly the form the server receives.
        String encodedAccid = URLEncoder.encode(preferences.getString("AccID" + suffix, ""));
        long timecall = System.currentTimeMillis() / 1000L;
        // MD5 over the encoded account id, uid, a fixed key string, the timestamp and the token,
        // in that order; timecall sends the same seconds value.
        String sign = IngamePayment.md5Hex(encodedAccid + uid + "YOUR_SIGN_KEY" + timecall + token);
        String url = useTestServer ?
                "https://api-test.example/auth_sdk/service_list/" :
                "https://api.example/auth_sdk/service_list/";

        Ion.with(this)
                .load("POST", url)
                .setBodyParameter("AccID", encodedAccid)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("Token", token)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("sign", sign)
                .asString()
                .setCallback((e, result) -> showQuestions(result));
    }

    private void showQuestions(String result) {
        try {
            JSONObject response = new JSONObject(result);
            // auth arrives as a string. Any value other than 1 means desc holds a message instead
            // of a list, and a non-numeric auth throws and is reported as a connection failure.
            if (Integer.parseInt(response.getString("auth")) != 1) {
                showMessageDialog("問題紀錄", response.getString("desc"));
                return;
            }
            JSONArray list = response.getJSONArray("desc");
            // Cleared only after auth passes, so a refused request leaves the previous rows and
            // their objects still in step.
            questions.clear();
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject question = list.getJSONObject(i);
                questions.add(question);
                // Each row shows the date, the category in brackets, the subject and a status
                // label. A Status of "1" picks the first label and any other value picks the
                // second.
                rows.add(question.getString("CreateDate") + "　[" + question.getString("SortName") + "] "
                        + question.getString("Subject") + "　" + ("1".equals(question.getString("Status")) ? "已結案" : "處理中"));
            }
            historyList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
            // An empty array still sets an empty adapter, which clears the old rows, and then a
            // toast reports that nothing was found.
            if (rows.isEmpty()) {
                Toast.makeText(this, "查無問題紀錄", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            showMessageDialog("問題紀錄", "連線失敗，請確認您的網路狀態再重新嘗試");
        }
    }

    /**
     * Each call replaces messageDialog, so onDismiss only ever closes the newest dialog.
     */
    public final void showMessageDialog(String title, String message) {
        messageDialog = new MessageDialog(this, title, message);
        messageDialog.listener = this;
        messageDialog.show();
    }

    @Override
    public void onDismiss() {
        messageDialog.dismiss();
    }
}
