/*
 * Covers the SDK's purchase paths: checkOrder for mswd_30 opening IngamePayment, the web payment
 * page, the CheckPurchase re-check, the PaymentCurrency query and Subscription. setUp resets the
 * harness and registers the one product with BillingStandIn. Each test then chooses whether the
 * next billing flow pays and whether a purchase is already held. It reads the outcome from the
 * game's callback strings, GameServer's orders and the consumed tokens. Services do not run on
 * their own here, so each is built from the intent that the activity issued.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Harness.id;
import static support.Harness.idleUntil;
import static support.Harness.loggedInGame;
import static support.Harness.next;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;
import com.facebook.FacebookStandIn;
import com.netease.ntunisdk.SdkDordeTor;
import com.netease.ntunisdk.base.OrderInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import example.ExampleGame;
import standin.GameServer;
import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Collects the JSON strings that the kit delivers to the re-check and currency listeners, in
     * arrival order. JUnit creates a new instance for every test, so the list starts empty each
     * time.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        BillingStandIn.addProduct("mswd_30", "inapp", "NT$30", "TWD");
    }

    /** The game's checkOrder for mswd_30, up to the opened IngamePayment. */
    private static IngamePayment buy(ExampleGame game) {
        OrderInfo order = new OrderInfo("G-1");
        order.setSdkPid("dordetor", "mswd_30");
        game.sdk.checkOrder(order);
        return next(game, IngamePayment.class);
    }

    /** The plug-in's own kit (one kit, so each broadcast reaches one receiver). */
    private static dordetorCoreKit kit(ExampleGame game) throws Exception {
        // The kit sits in a private field of SdkDordeTor and is read by reflection, so the
        // listeners are set on the same instance the plug-in uses.
        Field field = SdkDordeTor.class.getDeclaredField("msoftstarCoreKit");
        field.setAccessible(true);
        return (dordetorCoreKit) field.get(game.sdk);
    }

    private static <T extends Service> T start(Activity from, Class<T> type) {
        // Takes the service intent most recently started by the activity, then runs create and one
        // start command with start id 1. The preceding call must therefore have started exactly
        // that service.
        return Robolectric.buildService(type, shadowOf(from).getNextStartedService()).create().startCommand(0, 1).get();
    }

    /** The kit's re-check, its CheckPurchase service started (listed as running: Ion answers only then). */
    private CheckPurchase recheck(ExampleGame game) throws Exception {
        kit(game).setOnCheckPurchaseEvent(results::add);
        kit(game).sdk_checkPurchased();
        // The running-services list is set before the service starts, so CheckPurchase already
        // finds itself listed when it asks ActivityManager.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(game, CheckPurchase.class);
        shadowOf(game.getSystemService(ActivityManager.class)).setServices(List.of(running));
        return start(game, CheckPurchase.class);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(id("messagedialog_message"))).getText().toString();
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndReported() throws Exception {
        ExampleGame game = loggedInGame();
        // payNextFlow makes the billing flow succeed. The order therefore reaches status 2, is
        // marked paid with server id 0 and character name G-1, has its token consumed and logs a
        // Facebook event with amount 30.
        BillingStandIn.payNextFlow();
        IngamePayment payment = buy(game);
        idleUntil(() -> game.received.contains("checkOrderDone G-1 status=2"));
        GameServer.Order order = GameServer.orders().get(0);
        assertTrue(order.paid);
        assertEquals("mswd_30 0 G-1", order.facPayId + " " + order.serverId + " " + order.chaName);
        idleUntil(() -> BillingStandIn.consumedTokens().contains(order.facToken));
        assertTrue(FacebookStandIn.events().stream().anyMatch(e -> e.amount != null && e.amount.intValue() == 30));
        // The payment screen closes only after a delay, so the looper is advanced two seconds
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(payment.isFinishing());
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        ExampleGame game = loggedInGame();
        // With no paid flow queued, the purchase ends with status 3, the screen closes and the
        // order stays unpaid.
        IngamePayment payment = buy(game);
        idleUntil(() -> game.received.contains("checkOrderDone G-1 status=3"));
        assertTrue(payment.isFinishing());
        assertFalse(GameServer.orders().get(0).paid);
    }

    @Test
    public void heldPurchaseCompletesTheOrderAndUnknownUidIsRefused() throws Exception {
        ExampleGame game = loggedInGame();
        // An already owned purchase of the product completes the order: its token becomes the
        // order's token and is then consumed.
        Purchase held = BillingStandIn.ownPurchase("mswd_30", "inapp");
        buy(game);
        idleUntil(() -> game.received.contains("checkOrderDone G-1 status=2"));
        assertEquals(held.getPurchaseToken(), GameServer.orders().get(0).facToken);
        idleUntil(() -> BillingStandIn.consumedTokens().contains(held.getPurchaseToken()));

        // commit writes synchronously, so the unknown id is in place before the next buy reads it.
        // The refusal dialog's OK closes the screen, and no second order is recorded.
        Harness.prefs().edit().putString("Uid_0", "42").commit();
        IngamePayment refused = buy(game);
        idleUntil(() -> refused.messageDialog != null);
        assertEquals("查無此帳號", message(refused.messageDialog));
        refused.messageDialog.findViewById(id("messagedialog_ok")).performClick();
        assertTrue(refused.isFinishing());
        assertEquals(1, GameServer.orders().size());
    }

    @Test
    public void webPaymentAsksBeforeClosingAndBringsTheIconBack() throws Exception {
        ExampleGame game = loggedInGame();
        dordetorCoreKit kit = kit(game);
        // The server id and the character name become query parameters. The name is
        // percent-encoded as UTF-8 bytes, and Uid must consist of digits.
        kit.setServerID("7");
        kit.setChaname("勇者");
        kit.sdk_buy_m("mswd_30");
        dordetorPayment page = next(game, dordetorPayment.class);
        String url = shadowOf(page.webView).getLastLoadedUrl();
        assertTrue(url, url.matches("https://mpay\\.payments\\.example/mobile_main/web_pay/\\?GameID=TST&ServerID=7"
                + "&chaname=%E5%8B%87%E8%80%85&PayTag=G&Uid=\\d+&CardPayID=mswd_30"));

        // Back asks for confirmation instead of finishing, and only the positive button closes the
        // page.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        // sdkOnStop hides the floating icon, and handing the page's result back to the game shows
        // it again.
        game.sdk.sdkOnStop();
        assertEquals(View.GONE, kit.easyTouchView.rootView.getVisibility());
        shadowOf(game).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), null);
        assertEquals(View.VISIBLE, kit.easyTouchView.rootView.getVisibility());
    }

    @Test
    public void recheckVerifiesAndConsumesHeldPurchase() throws Exception {
        ExampleGame game = loggedInGame();
        buy(game);
        // The order is created unpaid first, and the held purchase appears only afterwards. The
        // re-check must then verify it, consume it, report auth 1 and mark the order paid.
        idleUntil(() -> game.received.contains("checkOrderDone G-1 status=3"));
        Purchase held = BillingStandIn.ownPurchase("mswd_30", "inapp");
        recheck(game);
        idleUntil(() -> BillingStandIn.consumedTokens().contains(held.getPurchaseToken()));
        assertEquals("[{\"auth\":\"1\",\"desc\":\"儲值成功\"}]", results.toString());
        assertTrue(GameServer.orders().get(0).paid);
    }

    @Test
    public void recheckLeavesUnverifiedPurchaseAndStopsOnRefusedKey() throws Exception {
        ExampleGame game = loggedInGame();
        // With a held purchase but no matching order, the re-check reports auth 0, leaves the
        // purchase unconsumed and stops the service.
        Purchase held = BillingStandIn.ownPurchase("mswd_30", "inapp");
        CheckPurchase service = recheck(game);
        idleUntil(() -> results.size() == 1);
        assertEquals("{\"auth\":\"0\",\"desc\":\"訂單不存在或已完成\"}", results.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(held), BillingStandIn.heldPurchases());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With the game id NOPE, the service stops without delivering a result, so the list keeps
        // its single entry.
        Intent unknownGame = new Intent(game, CheckPurchase.class).putExtra("GAME_ID", "NOPE");
        CheckPurchase refused = Robolectric.buildService(CheckPurchase.class, unknownGame).create().startCommand(0, 2).get();
        idleUntil(() -> shadowOf(refused).isStoppedBySelf());
        assertEquals(1, results.size());
    }

    @Test
    public void currencyOfKnownAndUnknownProduct() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // A kit built directly on a plain activity with game id TST_G. Each currency request
        // starts one PaymentCurrency service, run here by hand. The known product answers auth 1
        // with TWD, and the unknown one answers auth 0.
        dordetorCoreKit kit = new dordetorCoreKit(game, "TST_G");
        kit.setOnPaymentCurrencyEventEvent(results::add);
        kit.sdk_getPaymentCurrency("mswd_30");
        PaymentCurrency known = start(game, PaymentCurrency.class);
        kit.sdk_getPaymentCurrency("nothing");
        start(game, PaymentCurrency.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"auth\":\"1\",\"desc\":\"TWD\"}, {\"auth\":\"0\",\"desc\":\"查無此品項\"}]", results.toString());
        assertTrue(shadowOf(known).isStoppedBySelf());

        // restarted by the system after the process was killed: no intent, nothing to query
        PaymentCurrency restarted = Robolectric.buildService(PaymentCurrency.class).create().get();
        // A retry start with a null intent must return START_NOT_STICKY and stop itself, so the
        // system does not restart it again.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, Service.START_FLAG_RETRY, 2));
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void subscriptionIsAcknowledged() {
        // Opening Subscription acknowledges the held subscription purchase. Its result text is the
        // bare prefix with nothing listed after it.
        Purchase held = BillingStandIn.ownPurchase("mswd_vip", "subs");
        Subscription screen = Harness.open(Subscription.class, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(held.isAcknowledged());
        assertEquals("handlePurchases: ", screen.resultText.getText().toString());
    }
}
