/*
 * Sends install-referrer broadcasts to the Robolectric application and checks what its receiver
 * writes into the "REF" shared preferences. The utm_source, utm_medium and utm_campaign values are
 * stored URL-decoded. Keys that are absent from the referrer are not stored, and neither is gclid,
 * even though it is present. A later broadcast overwrites the stored source.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomReceiverTest {
    @Test
    public void installReferrerStoresUtmValues() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=google%20play&utm_medium=cpc&utm_campaign=spring&gclid=42"));
        // Broadcast delivery waits on the paused main looper, so the looper must be idled before
        // the preferences are read, or every assertion would see an empty store.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences ref = app.getSharedPreferences("REF", 0);
        assertEquals("google play", ref.getString("utm_source", null));
        assertEquals("cpc", ref.getString("utm_medium", null));
        assertEquals("spring", ref.getString("utm_campaign", null));
        // utm_term never appeared in the referrer, while gclid did appear and is still not kept.
        assertFalse(ref.contains("utm_term"));
        assertFalse(ref.contains("gclid"));

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=facebook"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the source is checked after the second broadcast, so whether medium and campaign
        // survive from the first one is left unasserted.
        assertEquals("facebook", ref.getString("utm_source", null));
    }
}
