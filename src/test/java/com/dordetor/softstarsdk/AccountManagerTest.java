/*
 * Robolectric tests of changing the password and what follows it. The first test reaches ChangePwd
 * from the kit's account screen and checks the toasts for mismatched and wrong-length passwords.
 * It then checks a refusal while the stored token is replaced, and a success that updates
 * GameServer's account, logs out, clears the uid and the icon. Finally it runs a new login through
 * the policy screen and a new guest, ending on the panel's fan page. The second test checks that
 * with GameID NAF a logout warning follows the success dialog before the logout happens.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Harness.click;
import static support.Harness.next;
import static support.Harness.type;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.softstargames.mswd.R;

import example.ExampleGame;
import standin.GameServer;
import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    @Test
    public void changedPasswordLogsOut() throws Exception {
        ExampleGame game = Harness.loggedInGame();
        dordetorCoreKit kit = Harness.kit(game);
        // The logged-in game uses the default login type, so its uid is stored under Uid_0.
        String uid = Harness.prefs().getString("Uid_0", "");
        kit.sdk_account();
        AccountManager manager = next(game, AccountManager.class);
        assertEquals(uid, ((TextView) manager.findViewById(Harness.id("accountUid"))).getText().toString());
        click(manager, "changePwdBtn");
        ChangePwd screen = next(manager, ChangePwd.class);
        change(screen, "abc123", "abc124");
        assertEquals("請確認密碼輸入正確", ShadowToast.getTextOfLatestToast());
        change(screen, "abc12", "abc12");
        assertEquals("請確認密碼長度正確", ShadowToast.getTextOfLatestToast());
        // Lengths 5 and 13 both fail, while the 6-character abc123 passes later.
        change(screen, "abcdefghijklm", "abcdefghijklm");
        assertEquals("請確認密碼長度正確", ShadowToast.getTextOfLatestToast());
        // Local checks only show toasts; no dialog has been shown so far, which the numbered
        // dialogMessage calls below depend on.
        assertNull(ShadowDialog.getLatestDialog());

        // refused by the server: the player stays logged in
        String token = Harness.prefs().getString("Token_0", "");
        // The real token is saved, replaced so the server refuses the change, and restored
        // afterwards.
        Harness.prefs().edit().putString("Token_0", "stale").commit();
        change(screen, "abc123", "abc123");
        assertEquals("登入憑證已失效，請重新登入", Harness.dialogMessage(1));
        Harness.dialogOk();
        assertFalse(screen.isFinishing());
        assertEquals(uid, Harness.prefs().getString("Uid_0", ""));
        // With the token restored, the same attempt now succeeds.
        Harness.prefs().edit().putString("Token_0", token).commit();

        change(screen, "abc123", "abc123");
        assertEquals("密碼修改成功", Harness.dialogMessage(2));
        assertEquals("abc123", GameServer.account(uid).password);
        Harness.dialogOk();
        // The logout reaches the game later as the line "logoutDone 0", so the test waits for it
        // before checking.
        Harness.idleUntil(() -> game.received.contains("logoutDone 0"));
        assertTrue(screen.isFinishing());
        assertEquals("", Harness.prefs().getString("Uid_0", ""));
        // Logout also removes the floating icon.
        assertNull(kit.easyTouchView);

        // the game logs in again: policies, a new guest, then the panel's fan page of game TST
        game.sdk.login();
        sdk_login policies = next(game, sdk_login.class);
        ((CheckBox) policies.findViewById(Harness.id("agree"))).setChecked(true);
        click(policies, "login");
        Harness.newGuest(game, next(policies, sdk_login.class));
        // A second "loginDone 0" shows the game received a fresh login event.
        assertEquals(2, game.received.stream().filter(line -> line.startsWith("loginDone 0")).count());
        Harness.panelButton(game, icon -> icon.fansButtonId);
        NewsPage fans = next(game, NewsPage.class);
        // The WebView loads the fan page URL only after the server answers, so the test waits
        // before reading it.
        Harness.idleUntil(() -> shadowOf(fans.webView).getLastLoadedUrl() != null);
        assertEquals("https://fans.example/TST", shadowOf(fans.webView).getLastLoadedUrl());
    }

    @Test
    public void nafGuestIsWarnedBeforeTheLogout() throws Exception {
        ExampleGame game = Harness.loggedInGame();
        // A stored GameID of NAF adds the extra warning dialog after a successful change.
        Harness.prefs().edit().putString("GameID", "NAF").commit();
        ChangePwd screen = Harness.open(ChangePwd.class, new Intent());
        change(screen, "abc123", "abc123");
        assertEquals("密碼修改成功", Harness.dialogMessage(1));
        Harness.dialogOk();
        // The success dialog is closed before the warning appears, so only one dialog shows at a
        // time.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertEquals(screen.getString(R.string.logoutwarning), Harness.dialogMessage(2));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Harness.dialogOk();
        Harness.idleUntil(() -> game.received.contains("logoutDone 0"));
        assertTrue(screen.isFinishing());
    }

    private static void change(ChangePwd screen, String password, String again) {
        // Each call types into both fields, replacing the earlier text, and then presses the
        // change button.
        type(screen, "typePwd", password);
        type(screen, "typePwdconfirm", again);
        click(screen, "changebtn");
    }
}
