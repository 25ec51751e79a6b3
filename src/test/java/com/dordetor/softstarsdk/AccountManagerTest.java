package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.Harness.click;
import static support.Harness.next;
import static support.Harness.type;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        change(screen, "abcdefghijklm", "abcdefghijklm");
        assertEquals("請確認密碼長度正確", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        change(screen, "abc123", "abc123");
        assertEquals("密碼修改成功", Harness.dialogMessage(1));
        assertEquals("abc123", GameServer.account(uid).password);
        Harness.dialogOk();
        Harness.idleUntil(() -> game.received.contains("logoutDone 0"));
        assertTrue(screen.isFinishing());
        assertTrue(Harness.prefs().getAll().isEmpty());
        assertNull(kit.easyTouchView);
    }

    private static void change(ChangePwd screen, String password, String again) {
        type(screen, "typePwd", password);
        type(screen, "typePwdconfirm", again);
        click(screen, "changebtn");
    }
}
