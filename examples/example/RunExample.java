/*
 * Drives the example end to end. It starts GameServer, then lets Robolectric create, start and
 * resume ExampleGame, whose onCreate calls init and login. It takes the first activity intent the
 * game started, builds that screen from the same intent, and prints the screen's class name and
 * the button labels found under its content view.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

/**
 * Starts the example game under Robolectric, the Android host here, with the game-server stand-in
 * running, and prints what the plug-in reports and the screen that login() opens.
 * Run: mvn -B -q test -Dtest=RunExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws Exception {
        GameServer.start();
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        // getNextStartedActivity returns the oldest intent the game started; if login() started
        // none, opened is null and the next line throws.
        Intent opened = shadowOf(game).getNextStartedActivity();
        // The screen class is loaded from the component name in the intent, so that intent must be
        // explicit and name an Activity subclass, or asSubclass throws ClassCastException.
        Class<? extends Activity> screen = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(screen, opened).setup().get();
        ViewGroup content = shown.findViewById(android.R.id.content);
        System.out.println("[example] login() opened " + screen.getSimpleName() + ": " + describe(content));
    }

    /** The texts of the buttons and boxes on the screen, in order. */
    private static String describe(ViewGroup group) {
        // Walks the view tree depth-first. A Button adds its text in brackets, a nested ViewGroup
        // adds its own result in place, and any other view adds nothing. For example, a layout
        // holding buttons OK and Back inside a nested layout gives "[OK] [Back] ".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof android.widget.Button) {
                out.append('[').append(((android.widget.Button) child).getText()).append("] ");
            } else if (child instanceof ViewGroup) {
                out.append(describe((ViewGroup) child));
            }
        }
        return out.toString();
    }
}
