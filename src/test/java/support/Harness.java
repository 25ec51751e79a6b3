package support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingStandIn;
import com.facebook.FacebookStandIn;
import com.dordetor.softstarsdk.InstantLogin;
import com.dordetor.softstarsdk.sdk_login;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen that the activity started last, which must be of the given type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    public static int id(String name) {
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
        prefs().edit().putBoolean("firstRun", false).apply();
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        sdk_login login = next(game, sdk_login.class);
        click(login, "btnSDKLogin");
        idleUntil(login::isFinishing);
        click(next(login, InstantLogin.class), "instantConfirm");
        idleUntil(() -> game.received.contains("loginDone 0 UIN=" + game.sdk.getPropStr("UIN") + " SESSION=" + game.sdk.getPropStr("SESSION")));
        return game;
    }
}
