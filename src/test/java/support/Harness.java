/*
 * Test helpers that reset shared state, idle the main looper until a condition holds, find views
 * by resource name, open the screen an activity started, and walk a guest through login. Most
 * tests go through loggedInGame, then kit or panelButton to reach the plug-in's kit and floating
 * icon, then click, type and dialogMessage on the screens that open. Every wait goes through
 * idleUntil, which runs queued main-looper work and also sleeps, so work from other threads has
 * time to post to the looper.
 */
package support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import app.floatview.EasyTouchView;

import com.android.billingclient.api.BillingStandIn;
import com.facebook.FacebookStandIn;
import com.dordetor.softstarsdk.InstantLogin;
import com.dordetor.softstarsdk.dordetorCoreKit;
import com.dordetor.softstarsdk.sdk_login;
import com.netease.ntunisdk.SdkDordeTor;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import example.ExampleGame;
import standin.GameServer;

/** What the tests share: the stand-ins started and reset, the main looper idled, screens opened. */
public final class Harness {
    private Harness() {
    }

    /** Starts the game-server stand-in once and forgets what earlier tests left in the stand-ins. */
    public static void reset() throws Exception {
        GameServer.start();
        GameServer.reset();
        BillingStandIn.reset();
        FacebookStandIn.reset();
    }

    /** Idles the main looper until the condition holds (answers from the server come on it). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of an idle and a 10 ms sleep, about ten seconds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs what was posted during the final check; the assert then fails with
        // "timed out" if the condition still does not hold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen that the activity started last, which must be of the given type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started screen is opened
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    public static int id(String name) {
        // getIdentifier returns 0 for a name not in the app's resources.
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    public static void click(Activity activity, String idName) {
        activity.findViewById(id(idName)).performClick();
    }

    public static void type(Activity activity, String idName, String text) {
        ((TextView) activity.findViewById(id(idName))).setText(text);
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preference", 0);
    }

    /** The example game after a first guest login: policies agreed, InstantLogin confirmed. */
    public static ExampleGame loggedInGame() throws InterruptedException {
        // Stored before the game is built so its start already sees it; the first screen it starts
        // must then be sdk_login, or next fails.
        prefs().edit().putBoolean("firstRun", false).apply();
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        newGuest(game, next(game, sdk_login.class));
        return game;
    }

    /** A new guest's login from the login screen: InstantLogin confirmed, loginDone 0 reported. */
    public static void newGuest(ExampleGame game, sdk_login login) throws InterruptedException {
        click(login, "btnSDKLogin");
        // The login screen must have finished before the InstantLogin screen it started is taken.
        idleUntil(login::isFinishing);
        click(next(login, InstantLogin.class), "instantConfirm");
        // The expected string is rebuilt from the props each round, so it matches once UIN and
        // SESSION are set and loginDone 0 was recorded with them.
        idleUntil(() -> game.received.contains("loginDone 0 UIN=" + game.sdk.getPropStr("UIN") + " SESSION=" + game.sdk.getPropStr("SESSION")));
    }

    /** The kit of the game's plug-in: the one that made the floating icon at login. */
    public static dordetorCoreKit kit(ExampleGame game) throws ReflectiveOperationException {
        // The kit sits in a private field read by reflection; renaming that field breaks every
        // test that calls kit or panelButton.
        Field kit = SdkDordeTor.class.getDeclaredField("msoftstarCoreKit");
        kit.setAccessible(true);
        return (dordetorCoreKit) kit.get(game.sdk);
    }

    /** One touch event at (x, y) on the floating icon, as the window hands it over. */
    public static void touch(EasyTouchView icon, int action, float x, float y) {
        // Down time, event time and meta state are all 0; dispatching on rootView runs the icon's
        // own touch handling.
        icon.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A tap on the floating icon: it opens the panel. */
    public static void tap(EasyTouchView icon) {
        // Down and up at the same point, so no movement lies between them.
        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(icon, MotionEvent.ACTION_UP, 10, 10);
    }

    /** Taps the floating icon of the game's plug-in and clicks the panel's button of that id. */
    public static void panelButton(ExampleGame game, ToIntFunction<EasyTouchView> button) throws ReflectiveOperationException {
        EasyTouchView icon = kit(game).easyTouchView;
        tap(icon);
        // The id comes from the icon through the function, e.g. icon -> icon.serviceButtonId, and
        // is looked up in settingView, the panel the tap opened.
        icon.settingView.findViewById(button.applyAsInt(icon)).performClick();
    }

    /** Waits for the n-th dialog of the test (a MessageDialog) and gives its message. */
    public static String dialogMessage(int n) throws InterruptedException {
        idleUntil(() -> ShadowDialog.getShownDialogs().size() >= n);
        // n counts from 1, so the n-th dialog sits at index n - 1, and it must have a
        // messagedialog_message view.
        return ((TextView) ShadowDialog.getShownDialogs().get(n - 1).findViewById(id("messagedialog_message"))).getText().toString();
    }

    /** Clicks OK on the dialog shown last. */
    public static void dialogOk() {
        ShadowDialog.getLatestDialog().findViewById(id("messagedialog_ok")).performClick();
    }
}
