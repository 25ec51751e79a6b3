/*
 * Checks SdkDordeTor as the example game drives it: what init reports and stores, which extendFunc
 * calls are stored and echoed, what exit undoes, and how lifecycle calls show and hide the
 * floating icon. The game records each callback as a string in received, so tests look at its
 * first or last entries. Login errors are sent as broadcasts and the main looper idled so that a
 * registered receiver runs.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Harness.id;
import static support.Harness.prefs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dordetor.softstarsdk.dordetorCoreKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import example.ExampleGame;
import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class SdkDordeTorTest {
    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    /** The floating icon's window, or null when none is shown. */
    private static View icon(Activity game) {
        // The icon's window is found among those the shadow window manager holds by the image view
        // inside it, so a removed window gives null.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            if (v.findViewById(id("easy_touch_view_imageview")) != null) {
                return v;
            }
        }
        return null;
    }

    private static void loginError(Activity game) {
        // The receiver runs only when the main looper is idled, which lets callers assert right
        // after.
        game.sendBroadcast(new Intent(dordetorCoreKit.sdkLoginErrorAction).putExtra("desc", "x"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initRegistersReceiversStoresVersionAndFinishes() {
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        assertEquals("finishInit 0", game.received.get(0));
        assertEquals("Ver:3.0.11_2023/03/16", prefs().getString("Version", null));
        // A login error after init comes back as loginDone 2 with no UIN or session, which shows
        // init registered the receiver.
        loginError(game);
        assertEquals("loginDone 2 UIN=null SESSION=null", game.received.get(game.received.size() - 1));
    }

    @Test
    public void extendFuncStoresAndEchoesOnlyKnownCalls() {
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        game.sdk.extendFunc("{\"methodId\":\"setServerID\",\"serverID\":\"7\"}");
        game.sdk.extendFunc("{\"methodId\":\"setCharacterName\",\"characterName\":\"阿明\"}");
        assertEquals("7", prefs().getString("server_id", null));
        assertEquals("阿明", prefs().getString("chaname", null));
        int size = game.received.size();
        assertEquals("extendFuncCall {\"methodId\":\"setServerID\",\"serverID\":\"7\",\"result\":\"success\"}",
                game.received.get(size - 2));
        assertEquals("extendFuncCall {\"methodId\":\"setCharacterName\",\"characterName\":\"阿明\",\"result\":\"success\"}",
                game.received.get(size - 1));
        // An unknown methodId, or a known one missing its value, is neither stored nor echoed, so
        // received keeps its size.
        game.sdk.extendFunc("{\"methodId\":\"setLevel\",\"level\":\"3\"}");
        game.sdk.extendFunc("{\"methodId\":\"setServerID\"}");
        assertEquals(size, game.received.size());
    }

    @Test
    public void exitClosesIconUnregistersAndResetsProps() throws Exception {
        ExampleGame game = Harness.loggedInGame();
        assertTrue(game.sdk.hasLogin());
        // The view is kept so the test can check it really left its window, not only that no icon
        // is found.
        View icon = icon(game);
        game.sdk.exit();
        assertNull(icon(game));
        assertFalse(icon.isAttachedToWindow());
        assertNull(game.sdk.getPropStr("UIN"));
        assertNull(game.sdk.getPropStr("SESSION"));
        assertFalse(game.sdk.hasLogin());
        int size = game.received.size();
        // The broadcast after exit adds nothing to received, so exit unregistered the receiver.
        loginError(game);
        assertEquals(size, game.received.size());
    }

    @Test
    public void lifecycleHidesAndShowsIcon() throws Exception {
        ExampleGame game = Harness.loggedInGame();
        View icon = icon(game);
        // Stop hides and resume shows again, but only after a stop: an icon hidden by hand stays
        // hidden on a plain resume.
        game.sdk.sdkOnStop();
        assertEquals(View.GONE, icon.getVisibility());
        game.sdk.sdkOnResume();
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.setVisibility(View.GONE);
        game.sdk.sdkOnResume();
        assertEquals("shown again only after a stop", View.GONE, icon.getVisibility());
        // Request code 2, and request code 1 with result code 5, leave the icon hidden; request
        // code 1 with RESULT_CANCELED or RESULT_OK shows it.
        game.sdk.sdkOnActivityResult(2, Activity.RESULT_OK, null);
        game.sdk.sdkOnActivityResult(1, 5, null);
        assertEquals(View.GONE, icon.getVisibility());
        game.sdk.sdkOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.setVisibility(View.GONE);
        game.sdk.sdkOnActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, icon.getVisibility());
    }
}
