/*
 * Robolectric tests of the floating icon the kit creates at login, driven through the shared
 * Harness. drag presses, moves and releases the icon; idle advances the main looper's clock; slide
 * samples the icon's animation at 5000 ms to read its translation; and buttons counts the visible
 * panel rows. The tests check edge snapping, the slide that starts only after five still seconds,
 * the panel's version text and buttons, the message and service badges, hide and show, the privacy
 * link, and the account button in portrait and landscape.
 */
package app.floatview;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Harness.next;
import static support.Harness.tap;
import static support.Harness.touch;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dordetor.softstarsdk.AccountManager;
import com.dordetor.softstarsdk.dordetorCoreKit;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import example.ExampleGame;
import standin.GameServer;
import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class EasyTouchViewTest {
    @Before
    public void setUp() throws Exception {
        // Clears shared state so each test starts from a fresh game and server.
        Harness.reset();
    }

    @Test
    public void iconMadeAtLoginSnapsSlidesAndOpensThePanel() throws Exception {
        EasyTouchView icon = Harness.kit(Harness.loggedInGame()).easyTouchView;
        // release point -> window x, y, then the direction of the slide in x, y 5 s later
        int[][] cases = {{250, 200, 320, 190, 1, 0}, {50, 300, 0, 290, -1, 0}, {100, 50, 90, 0, 0, -1}, {100, 460, 90, 470, 0, 1}};
        // The cases run one after another on the same icon. For example, a release at 250,200
        // snaps to 320,190, and five seconds later the slide's x translation is positive while its
        // y translation is zero.
        for (int[] c : cases) {
            drag(icon, c[0], c[1]);
            assertEquals(c[2], icon.layoutParams.x);
            assertEquals(c[3], icon.layoutParams.y);
            // At 4999 ms there is no animation yet, and one more millisecond starts it, which pins
            // the delay at exactly 5000 ms.
            idle(4999);
            assertNull(icon.iconView.getAnimation());
            idle(1);
            float[] m = slide(icon);
            // Only the sign is compared, so the slide distance can change without breaking the
            // cases.
            assertEquals(c[4], Math.signum(m[Matrix.MTRANS_X]), 0);
            assertEquals(c[5], Math.signum(m[Matrix.MTRANS_Y]), 0);
        }

        tap(icon);
        assertTrue(icon.popupWindow.isShowing());
        // For this logged-in game, the panel shows this version text and four buttons.
        assertEquals("Ver:3.0.11", icon.versionText.getText().toString());
        assertEquals(4, buttons(icon));
        icon.closeButton.performClick();
        // closed, the icon is back where it was before the tap
        assertEquals(90, icon.layoutParams.x);
        assertEquals(470, icon.layoutParams.y);
        // Closing the panel eventually clears the icon's timer; idleUntil waits for that rather
        // than for a fixed time.
        Harness.idleUntil(() -> icon.timer == null);
    }

    @Test
    public void panelHasTheEnabledButtonsBadgeAndPrivacyLink() throws Exception {
        // With Float_Order set to 0 the order button is left out, so the panel shows three buttons
        // below and orderButtonId is 0.
        GameServer.setFloatFlag("Float_Order", "0");
        ExampleGame game = Harness.loggedInGame();
        dordetorCoreKit kit = Harness.kit(game);
        kit.closeEasyTouchView();
        // The flag is stored before the icon is recreated, so the new icon starts with its message
        // badge shown; opening the panel hides the badge.
        Harness.prefs().edit().putBoolean("hasMessage", true).commit();
        kit.createEasyTouchView();
        EasyTouchView icon = kit.easyTouchView;
        assertTrue(icon.messageBadge.shown);
        kit.hideEasyTouchView();
        assertEquals(View.GONE, icon.rootView.getVisibility());
        kit.showEasyTouchView();
        assertEquals(View.VISIBLE, icon.rootView.getVisibility());

        tap(icon);
        assertFalse(icon.messageBadge.shown);
        assertTrue(icon.serviceBadge.shown);
        assertEquals(3, buttons(icon));
        assertEquals(0, icon.orderButtonId);
        icon.settingView.findViewById(Harness.id("btnPrivacy")).performClick();
        // The privacy button starts an ACTION_VIEW intent from the game activity instead of
        // opening an in-app page.
        Intent privacy = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://mswd.softstargames.com.tw/privacy", privacy.getDataString());
        icon.settingView.findViewById(icon.accountButtonId).performClick();
        next(game, AccountManager.class);
        // Opening the account manager leaves the icon INVISIBLE, not GONE as hideEasyTouchView
        // does.
        assertEquals(View.INVISIBLE, icon.rootView.getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePanelAndRightEdge() throws Exception {
        ExampleGame game = Harness.loggedInGame();
        EasyTouchView icon = Harness.kit(game).easyTouchView;
        drag(icon, 400, 100);
        assertEquals(470, icon.layoutParams.x);
        tap(icon);
        assertEquals(4, buttons(icon));
        icon.settingView.findViewById(icon.accountButtonId).performClick();
        next(game, AccountManager.class);
    }

    private static void drag(EasyTouchView icon, int x, int y) {
        // The press always starts at 10,10; the release point alone decides where the icon snaps.
        touch(icon, ACTION_DOWN, 10, 10);
        touch(icon, ACTION_MOVE, x, y);
        touch(icon, ACTION_UP, x, y);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The icon's slide at its end: the translation matrix values. */
    private static float[] slide(EasyTouchView icon) {
        Animation animation = icon.iconView.getAnimation();
        Transformation end = new Transformation();
        // Sets the view and its parent to 10 by 10 and the start to 0, so sampling at 5000 ms
        // reads the translation at that moment of the slide.
        animation.initialize(10, 10, 10, 10);
        animation.setStartTime(0);
        animation.getTransformation(5000, end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        return values;
    }

    private static int buttons(EasyTouchView icon) {
        int shown = 0;
        for (int i = 0; i < icon.settingTable.getChildCount(); i++) {
            // Counts only VISIBLE rows, because hidden buttons stay as children of settingTable.
            shown += icon.settingTable.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }
}
