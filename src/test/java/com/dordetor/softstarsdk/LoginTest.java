/*
 * Drives the login screens end to end through ExampleGame under Robolectric. support.Harness moves
 * from each started activity to the next, taps views by resource name and waits for background
 * work. setUp resets that harness before every test. Each test then either builds a game with
 * firstRun cleared or starts from loggedInGame, and follows one path: policies, guest, account and
 * password, Facebook, Google, phone, a refused token or auto-login. Outcomes are read from the
 * game's received callback strings, the shared preferences and the GameServer account records. A
 * "loginDone 0" line is correct only when its UIN and SESSION equal that account's guid and token.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Harness.click;
import static support.Harness.id;
import static support.Harness.idleUntil;
import static support.Harness.loggedInGame;
import static support.Harness.next;
import static support.Harness.prefs;
import static support.Harness.type;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import app.floatview.MessageDialog;
import app.floatview.PolicyDialog;

import com.facebook.FacebookStandIn;
import com.google.android.gms.auth.api.signin.GoogleSignInStandIn;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import example.ExampleGame;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        support.Harness.reset();
    }

    @Test
    public void firstRunShowsPoliciesAndContinuesOnlyWhenAgreed() {
        // This test builds the game directly instead of through game(), so firstRun is still unset
        // and the first login screen shows the policy texts and the agree checkbox.
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        sdk_login screen = next(game, sdk_login.class);
        assertEquals(screen.getString(screen.contractStringId), text(screen, "showcontract"));
        assertEquals(screen.getString(screen.privacyStringId), text(screen, "showprivacy"));

        // Each policy button opens a PolicyDialog, and assertPolicy closes it again so the next
        // button's dialog becomes the latest one.
        click(screen, "button_user");
        assertPolicy(screen.getString(screen.userRegulationsStringId));
        click(screen, "button_privacy");
        assertPolicy(screen.getString(screen.privacyStringId));

        // Tapping login before agreeing only raises a toast and keeps the screen open. After
        // ticking the box, firstRun is stored as false and the next login screen shows the SDK
        // login button.
        click(screen, "login");
        assertEquals("請同意以上條款後進行登入", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        ((CheckBox) screen.findViewById(id("agree"))).setChecked(true);
        click(screen, "login");
        assertFalse(prefs().getBoolean("firstRun", true));
        assertTrue(next(screen, sdk_login.class).findViewById(id("btnSDKLogin")).isShown());
    }

    @Test
    public void guestLoginFirstShowsTheNewAccountThenLogsInByToken() throws Exception {
        ExampleGame game = game();
        sdk_login login = next(game, sdk_login.class);
        click(login, "btnSDKLogin");
        // The button stays disabled while the guest request runs, and the screen finishes only
        // when the new account has come back.
        assertFalse(login.sdkLoginButton.isEnabled());
        idleUntil(login::isFinishing);
        InstantLogin instant = next(login, InstantLogin.class);
        // The UID shown on InstantLogin is the key for looking up the server's account, whose
        // recovery id must match the one displayed.
        GameServer.Account a = GameServer.account(text(instant, "instantUid"));
        assertEquals(a.recoveryId, text(instant, "instantRecoveryID"));

        click(instant, "instantConfirm");
        // Waiting on the server's login log rather than the game's callbacks ensures the request
        // reached GameServer, whose first entry must carry the account's Guid.
        idleUntil(() -> GameServer.loginLog().size() == 1);
        assertEquals(List.of("loginDone 0 UIN=" + a.guid + " SESSION=" + a.token), logins(game));
        assertTrue(game.sdk.hasLogin());
        assertEquals(a.guid, GameServer.loginLog().get(0).get("Guid"));
        // After a successful login, the floating icon view is expected among the windows added
        // through the game's WindowManager.
        List<android.view.View> windows = ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
        assertTrue(windows.stream().anyMatch(v -> v.findViewById(id("easy_touch_view_imageview")) != null));

        // Clearing SDK_LOGIN lets login() open the login screen again. The second tap then logs in
        // with the stored token and starts no InstantLogin, and LoginType 3 is stored for this
        // path.
        prefs().edit().putBoolean("SDK_LOGIN", false).apply();
        game.sdk.login();
        login = next(game, sdk_login.class);
        click(login, "btnSDKLogin");
        idleUntil(() -> logins(game).size() == 2);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("loginDone 0 UIN=" + a.guid + " SESSION=" + a.token, logins(game).get(1));
        assertEquals(3, prefs().getInt("LoginType", 0));
    }

    @Test
    public void accountLoginChecksThePasswordLengthAndShowsTheServersRefusal() throws Exception {
        ExampleGame game = loggedInGame();
        GameServer.Account a = GameServer.account(prefs().getString("Uid_0", ""));
        prefs().edit().putBoolean("SDK_LOGIN", false).apply();
        game.sdk.login();
        sdk_login login = next(game, sdk_login.class);
        click(login, "btnRecover");
        type(login, "typeAccount", a.accId);
        // Both the 5-character and the 17-character password get the length toast. The toast is
        // reset each round so that round's own toast is the one read. Neither attempt produces a
        // loginDone, which is why the next wait expects only the second one.
        for (String tooShortOrLong : new String[] {"12345", "12345678901234567"}) {
            ShadowToast.reset();
            type(login, "typePwd", tooShortOrLong);
            click(login, "findaccountlogin");
            assertEquals("請確認密碼長度正確", ShadowToast.getTextOfLatestToast());
        }

        type(login, "typePwd", "wrong-pw");
        click(login, "findaccountlogin");
        // The count is 2 because loggedInGame already produced one loginDone. A wrong password is
        // reported with code 2, and the server's refusal text is shown in a MessageDialog.
        idleUntil(() -> logins(game).size() == 2);
        assertTrue(logins(game).get(1).startsWith("loginDone 2 "));
        assertEquals("帳號或密碼錯誤", message());

        // The account's recovery id is accepted as its password here, and success stores LoginType
        // 6.
        type(login, "typePwd", a.recoveryId);
        click(login, "findaccountlogin");
        idleUntil(() -> logins(game).size() == 3);
        assertEquals("loginDone 0 UIN=" + a.guid + " SESSION=" + a.token, logins(game).get(2));
        assertEquals(6, prefs().getInt("LoginType", 0));
    }

    @Test
    public void facebookLoginShowsTheAccountOnceAndReEnablesOnCancelOrError() throws Exception {
        ExampleGame game = game();
        sdk_login login = next(game, sdk_login.class);
        // A cancelled Facebook result re-enables the Facebook button. An error result shows its
        // text behind the error prefix and re-enables the SDK button.
        signIn(login, "btnFBLogin", Activity.RESULT_CANCELED, null);
        assertTrue(login.fbLoginButton.isEnabled());
        signIn(login, "btnFBLogin", Activity.RESULT_OK, FacebookStandIn.errorResult("no network"));
        assertTrue(login.sdkLoginButton.isEnabled());
        assertEquals("錯誤:no network", message());
        // Setting graphError makes the account lookup after a successful Facebook sign-in fail,
        // which must re-enable the button and show the lookup error. It is reset to null
        // afterwards so the next sign-in succeeds.
        FacebookStandIn.graphError = "permission revoked";
        signIn(login, "btnFBLogin", Activity.RESULT_OK, FacebookStandIn.loginResult("fb-1", "Fay", "fay@example.com"));
        assertTrue(login.fbLoginButton.isEnabled());
        assertEquals("錯誤: 無法取得Facebook帳號資料", message());
        FacebookStandIn.graphError = null;

        signIn(login, "btnFBLogin", Activity.RESULT_OK, FacebookStandIn.loginResult("fb-1", "Fay", "fay@example.com"));
        idleUntil(login::isFinishing);
        click(next(login, InstantLogin.class), "instantConfirm");
        idleUntil(() -> logins(game).size() == 1);
        // The Facebook account is read from the plain Uid key and has kind 4. The guest, phone and
        // Google paths use Uid_0, Uid_7 and Uid_10 instead.
        GameServer.Account a = GameServer.account(prefs().getString("Uid", ""));
        assertEquals("fb-1 fay@example.com 4", a.accId + " " + a.email + " " + a.kind);
        assertEquals("loginDone 0 UIN=" + a.guid + " SESSION=" + a.token, logins(game).get(0));
        assertFalse(prefs().getBoolean("firstRunFB", true));

        // Because firstRunFB is now false, the repeated Facebook sign-in logs in straight away
        // without starting InstantLogin.
        prefs().edit().putBoolean("SDK_LOGIN", false).apply();
        game.sdk.login();
        login = next(game, sdk_login.class);
        signIn(login, "btnFBLogin", Activity.RESULT_OK, FacebookStandIn.loginResult("fb-1", "Fay", "fay@example.com"));
        idleUntil(() -> logins(game).size() == 2);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void googleLoginAndItsFailure() throws Exception {
        ExampleGame game = game();
        sdk_login login = next(game, sdk_login.class);
        // A cancelled Google result re-enables the Google button and shows a MessageDialog whose
        // text begins with the login-error prefix.
        signIn(login, "btnGoogleLogin", Activity.RESULT_CANCELED, null);
        assertTrue(login.googleLoginButton.isEnabled());
        assertTrue(message().startsWith("登入錯誤"));

        signIn(login, "btnGoogleLogin", Activity.RESULT_OK, GoogleSignInStandIn.accountResult("g-1", "gil@example.com"));
        idleUntil(login::isFinishing);
        click(next(login, InstantLogin.class), "instantConfirm");
        idleUntil(() -> logins(game).size() == 1);
        // For Google, the stored key suffix, the account kind and LoginType are all 10.
        GameServer.Account a = GameServer.account(prefs().getString("Uid_10", ""));
        assertEquals("g-1 gil@example.com 10", a.accId + " " + a.email + " " + a.kind);
        assertEquals("loginDone 0 UIN=" + a.guid + " SESSION=" + a.token, logins(game).get(0));
        assertEquals(10, prefs().getInt("LoginType", 0));
        assertFalse(prefs().getBoolean("firstRunGoogle", true));

        // the Google account changes its password under its own uid
        ChangePwd change = support.Harness.open(ChangePwd.class, new Intent());
        assertEquals(a.uid, text(change, "accountInfo"));
        type(change, "typePwd", "abc123");
        type(change, "typePwdconfirm", "abc123");
        click(change, "changebtn");
        idleUntil(() -> "abc123".equals(a.password));
    }

    @Test
    public void phoneLoginIsReportedThroughTheLoginScreen() throws Exception {
        ExampleGame game = game();
        sdk_login login = next(game, sdk_login.class);
        click(login, "btnPhoneLogin");
        PhoneLogin phone = next(login, PhoneLogin.class);
        // The login screen passes the game id TST on to PhoneLogin.
        assertEquals("TST", phone.gameId);
        type(phone, "phoneNumber", "0912345678");
        type(phone, "phonePwd", "secret1");
        click(phone, "phoneLoginBtn");
        idleUntil(phone::isFinishing);

        // The phone screen finishes and returns to a new sdk_login, which is what reports the
        // loginDone to the game.
        next(phone, sdk_login.class);
        idleUntil(() -> logins(game).size() == 1);
        GameServer.Account a = GameServer.account(prefs().getString("Uid_7", ""));
        assertEquals("0912345678 7", a.accId + " " + a.kind);
        assertEquals("loginDone 0 UIN=" + a.guid + " SESSION=" + a.token, logins(game).get(0));
    }

    @Test
    public void refusedLoginReportsCode2AndShowsTheServersMessage() throws Exception {
        ExampleGame game = loggedInGame();
        // Replacing the stored guest token with an unknown value makes the automatic login on the
        // reopened screen fail with code 2. It also clears the login state and SDK_LOGIN,
        // re-enables the button and shows the server's message.
        prefs().edit().putString("Token_0", "stale").apply();
        game.sdk.login();
        sdk_login login = next(game, sdk_login.class);
        idleUntil(() -> logins(game).size() == 2);
        assertTrue(logins(game).get(1).startsWith("loginDone 2 "));
        assertFalse(game.sdk.hasLogin());
        assertFalse(prefs().getBoolean("SDK_LOGIN", true));
        assertTrue(login.sdkLoginButton.isEnabled());
        assertEquals("登入憑證已失效，請重新登入", message());

        // The OK button of that MessageDialog must dismiss it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id("messagedialog_ok")).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void autoLoginOnResumeByTheStoredType() throws Exception {
        // SDK_LOGIN is not cleared here, so the reopened sdk_login logs in on its own with the
        // stored type. The button is already disabled, and the screen finishes after the second
        // loginDone.
        ExampleGame game = loggedInGame();
        game.sdk.login();
        sdk_login login = next(game, sdk_login.class);
        assertFalse(login.sdkLoginButton.isEnabled());
        idleUntil(() -> logins(game).size() == 2);
        assertTrue(login.isFinishing());
        GameServer.Account a = GameServer.account(prefs().getString("Uid_0", ""));
        assertEquals("loginDone 0 UIN=" + a.guid + " SESSION=" + a.token, logins(game).get(1));
    }

    /**
     * Clearing firstRun before the activity is built makes the first login screen skip the policy
     * view.
     */
    private static ExampleGame game() {
        prefs().edit().putBoolean("firstRun", false).apply();
        return Robolectric.buildActivity(ExampleGame.class).setup().get();
    }

    /**
     * Keeps only the loginDone callbacks, in arrival order, so index 0 is the first login of the
     * test.
     */
    private static List<String> logins(ExampleGame game) {
        return game.received.stream().filter(s -> s.startsWith("loginDone")).collect(Collectors.toList());
    }

    /** Taps the button and hands the outside sign-in screen's result back to the login screen. */
    private static void signIn(sdk_login login, String button, int resultCode, Intent data) {
        click(login, button);
        assertFalse(login.sdkLoginButton.isEnabled());
        // receiveResult needs the intent of the activity the button just started, so the tap must
        // have launched one. Idling afterwards runs the handlers that the result posts.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, String idName) {
        return ((TextView) activity.findViewById(id(idName))).getText().toString();
    }

    /**
     * Fails unless the latest dialog is a MessageDialog that is still showing, so a PolicyDialog
     * or a dismissed dialog is never read by mistake.
     */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MessageDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(id("messagedialog_message"))).getText().toString();
    }

    /**
     * Closing the dialog at the end makes a later getLatestDialog return the next dialog opened,
     * not this one.
     */
    private static void assertPolicy(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PolicyDialog && dialog.isShowing());
        assertEquals(text, ((TextView) dialog.findViewById(id("policydialog_text"))).getText().toString());
        dialog.findViewById(id("policydialog_close")).performClick();
        assertFalse(dialog.isShowing());
    }
}
