/*
 * Checks which page NewsPage loads into its WebView. Opened through the kit for TST, it loads the
 * news address. Opened from the panel's fans button, it loads the fan page that GameServer holds
 * for TST. For a game id with no fan page, it shows a toast instead.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.Harness.next;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import example.ExampleGame;
import standin.GameServer;
import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class NewsPageTest {
    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    @Test
    public void newsPageAndFanPageFromThePanel() throws Exception {
        ExampleGame game = Harness.loggedInGame();
        Harness.kit(game).sdk_newspage();
        assertEquals("https://mmm.sdkhost.example/news/TST", shadowOf(next(game, NewsPage.class).webView).getLastLoadedUrl());

        // The fan address must be registered on the server before the panel button is tapped,
        // because the page asks for it after opening.
        GameServer.setFansUrl("TST", "https://fans.example/mswd");
        Harness.panelButton(game, icon -> icon.fansButtonId);
        NewsPage fans = next(game, NewsPage.class);
        // The fan address arrives asynchronously, so the test waits until the WebView has loaded
        // anything before comparing.
        Harness.idleUntil(() -> shadowOf(fans.webView).getLastLoadedUrl() != null);
        assertEquals("https://fans.example/mswd", shadowOf(fans.webView).getLastLoadedUrl());
    }

    @Test
    public void unknownGameHasNoFanPage() throws Exception {
        Harness.open(NewsPage.class, new Intent(RuntimeEnvironment.getApplication(), NewsPage.class)
                .putExtra("GAME_ID", "NOPE").putExtra("fansflag", "fansflag"));
        Harness.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("查無粉絲團資訊", ShadowToast.getTextOfLatestToast());
    }
}
