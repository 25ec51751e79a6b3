/*
 * Robolectric tests of dordetorCoreKit's public calls against GameServer through the shared
 * Harness. The helpers wait for asynchronous results: viewed waits for a started ACTION_VIEW
 * intent and returns its URI, versionDialog runs the version check and waits for its alert, and
 * text and messageText read view texts. The tests cover the fan page in browser and app form, the
 * game login log feeding the Played flags of the server list, the version check outcomes, the
 * reward page's serial and error, and shares and events reaching the recorders of the Facebook and
 * AppsFlyer libraries.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Harness.id;
import static support.Harness.idleUntil;
import static support.Harness.next;
import static support.Harness.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookStandIn;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import example.ExampleGame;
import standin.GameServer;
import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class CoreKitTest {
    /**
     * Collects strings from kit callbacks; JUnit makes a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    private static Activity plainActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The page the activity was asked to show (waits for the server's answer). */
    private static String viewed(Activity activity) throws InterruptedException {
        // The kit starts the activity only after the server replies, so reading at once could find
        // nothing yet.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static AlertDialog versionDialog(Activity activity) throws InterruptedException {
        // Builds a fresh kit on each call, and waits because the dialog appears only after the
        // server answers.
        new dordetorCoreKit(activity, "TST_G").sdk_versioncheck();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(Activity activity, String idName) {
        return ((TextView) activity.findViewById(id(idName))).getText().toString();
    }

    private static String messageText(RewardPage page) {
        // Reads the message view inside the page's newest MessageDialog.
        return ((TextView) page.messageDialog.findViewById(id("messagedialog_message"))).getText().toString();
    }

    @Test
    public void fanpageOpensTheGamesPage() throws Exception {
        ExampleGame game = Harness.loggedInGame();
        new dordetorCoreKit(game, "TST_G").sdk_fanpage();
        assertEquals("https://fans.example/TST", viewed(game));
    }

    @Test
    public void fanpageUsesFacebookAppOrShowsRefusal() throws Exception {
        Activity activity = plainActivity();
        dordetorCoreKit kit = new dordetorCoreKit(activity, "TST_G");
        kit.sdk_fanpage();
        // Before any login the kit finds no fan page and shows a toast; after a login, the same
        // kit succeeds.
        idleUntil(() -> "查無粉絲團資訊".equals(ShadowToast.getTextOfLatestToast()));
        Harness.loggedInGame();
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        kit.sdk_fanpage();
        assertEquals("fb://facewebmodal/f?href=https://fans.example/TST", viewed(activity));
    }

    @Test
    public void gameLogMarksTheServerPlayedInServerList() throws Exception {
        ExampleGame game = Harness.loggedInGame();
        dordetorCoreKit kit = new dordetorCoreKit(game, "TST_G");
        kit.setServerID("2");
        kit.doGameLog();
        // Server 2 is recorded in the login log along with the player's Guid_0 and game TST.
        idleUntil(() -> GameServer.loginLog().stream().anyMatch(r -> "2".equals(r.get("ServerID"))));
        Map<String, String> log = GameServer.loginLog().get(GameServer.loginLog().size() - 1);
        assertEquals(prefs().getString("Guid_0", null), log.get("Guid"));
        assertEquals("TST", log.get("GameID"));
        kit.setOnGetServerListEvent(events::add);
        kit.getServerList();
        // The list arrives as raw JSON through the server-list event, and desc holds the servers.
        idleUntil(() -> !events.isEmpty());
        JSONArray list = new JSONObject(events.get(0)).getJSONArray("desc");
        assertEquals(3, list.length());
        for (int i = 0; i < 3; i++) {
            JSONObject server = list.getJSONObject(i);
            // Only server 2, the one just logged, has Played set to 1; the other two have 0.
            assertEquals(server.getString("ServerID").equals("2") ? "1" : "0", server.getString("Played"));
        }
    }

    @Test
    public void versionCheckUpToDate() throws Exception {
        dordetorCoreKit kit = new dordetorCoreKit(plainActivity(), "TST_G");
        kit.setOnVersionEvent(events::add);
        // With no version code set by the test, the callback gets the OK text and no dialog
        // appears.
        kit.sdk_versioncheck();
        idleUntil(() -> !events.isEmpty());
        assertEquals("Version Check OK", events.get(0));
    }

    @Test
    public void versionCheckDialogs() throws Exception {
        // A version code of 2 for TST brings up the update dialog.
        GameServer.setVersionCode("TST", "2");
        Activity activity = plainActivity();
        AlertDialog dialog = versionDialog(activity);
        assertEquals("目前版本需要更新，將至Google Play下載更新版", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button opens the store page for the package and finishes the activity; idle
        // runs pending main-thread work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.softstargames.mswd", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        GameServer.setVersionCode("TST", null);
        // The reset makes versionDialog wait for the new dialog instead of returning the previous
        // one; with no version set, the dialog shows the not-found message.
        ShadowAlertDialog.reset();
        assertEquals("查無遊戲版本，還請至粉絲團私訊中心進行諮詢，謝謝。",
                shadowOf(versionDialog(plainActivity())).getMessage().toString());
    }

    @Test
    public void rewardShowsTheSerial() throws Exception {
        ExampleGame game = Harness.loggedInGame();
        dordetorCoreKit kit = new dordetorCoreKit(game, "TST_G");
        // The server id set here reaches RewardPage as the server_id extra, and the game id
        // arrives as GAME_ID "TST".
        kit.setServerID("2");
        kit.sdk_reward();
        RewardPage page = next(game, RewardPage.class);
        assertEquals("TST", page.getIntent().getStringExtra("GAME_ID"));
        assertEquals("2", page.getIntent().getStringExtra("server_id"));
        // The loading dialog is shown before the reply arrives, and it must be closed once the
        // message dialog appears.
        assertTrue(ShadowDialog.getShownDialogs().contains(page.loadingDialog));
        idleUntil(() -> page.messageDialog != null);
        // On success a 12-character serial is filled into the input.
        assertEquals(12, text(page, "serialNumber").length());
        assertEquals("序號領取成功", messageText(page));
        assertFalse(page.loadingDialog.isShowing());
    }

    @Test
    public void rewardForUnknownPlayerShowsError() throws Exception {
        Activity activity = plainActivity();
        // This activity has no login, so the request carries an empty uid; the server refuses it
        // and the serial field stays empty.
        new dordetorCoreKit(activity, "TST_G").sdk_reward();
        RewardPage page = next(activity, RewardPage.class);
        idleUntil(() -> page.messageDialog != null);
        assertEquals("查無此帳號", messageText(page));
        assertEquals("", text(page, "serialNumber"));
    }

    @Test
    public void sharesAndEventsReachTheirServices() throws Exception {
        Activity activity = plainActivity();
        dordetorCoreKit kit = new dordetorCoreKit(activity, "TST_G");
        // Cleared first so that index 0 below is this test's own event.
        AppsFlyerLib.getInstance().getLoggedEvents().clear();
        File picture = File.createTempFile("share", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a 4 by 4 PNG to a temp file; the shared photo's width of 4 shows that the
            // file itself was decoded.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        kit.shareLinktoFB("https://fans.example/TST");
        kit.shareImagetoFB(picture.getPath());
        kit.trackFBLevel("5");
        kit.setAFevent(activity, "af_level_achieved", "5");
        assertEquals("https://fans.example/TST",
                ((ShareLinkContent) FacebookStandIn.shares().get(0)).getContentUrl().toString());
        assertEquals(4, ((SharePhotoContent) FacebookStandIn.shares().get(1)).getPhotos().get(0).getBitmap().getWidth());
        // trackFBLevel logs fb_mobile_level_achieved with the level under fb_level, while
        // setAFevent logs the given event name with the value under that same name.
        FacebookStandIn.Event level = FacebookStandIn.events().get(0);
        assertEquals("fb_mobile_level_achieved", level.name);
        assertEquals("5", level.params.getString("fb_level"));
        AppsFlyerLib.Event event = AppsFlyerLib.getInstance().getLoggedEvents().get(0);
        assertEquals("af_level_achieved", event.name);
        assertEquals("5", event.values.get("af_level_achieved"));
    }
}
