/*
 * Checks that a kit built on a bare activity with key TST_G opens the sdk_login policy screen on
 * first login, with an agree checkbox and the contract text from the screen's contractStringId
 * resource.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static support.Harness.id;
import static support.Harness.next;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void kitLoginOpensPoliciesOnFirstRun() {
        // There is no reset or login here: a fresh activity with nothing stored counts as a first
        // run.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        new dordetorCoreKit(game, "TST_G").sdk_login();
        sdk_login screen = next(game, sdk_login.class);
        assertNotNull((CheckBox) screen.findViewById(id("agree")));
        assertEquals(screen.getString(screen.contractStringId), ((TextView) screen.findViewById(id("showcontract"))).getText().toString());
    }
}
