/*
 * Tests OrderRecords, the screen listing a player's orders. The first test creates an order
 * through checkOrder with no paid flow queued, so it ends with status 3 and stays unpaid. It then
 * opens the list from the panel's order button and reads the row's text cells. The second test
 * opens the screen with no logged-in player, expects the unknown-account dialog, and checks that
 * the screen finishes after OK.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.Harness.next;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingStandIn;
import com.netease.ntunisdk.base.OrderInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.ExampleGame;
import standin.GameServer;
import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class OrderRecordsTest {
    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    @Test
    public void panelListsThePlayersUnpaidOrder() throws Exception {
        ExampleGame game = Harness.loggedInGame();
        BillingStandIn.addProduct("mswd_30", "inapp", "NT$30", "TWD");
        OrderInfo order = new OrderInfo("G-1");
        order.setSdkPid("dordetor", "mswd_30");
        game.sdk.checkOrder(order);
        next(game, IngamePayment.class);
        // Waiting for status 3 ensures the order exists on GameServer before the list is
        // requested.
        Harness.idleUntil(() -> game.received.contains("checkOrderDone G-1 status=3"));

        Harness.panelButton(game, icon -> icon.orderButtonId);
        OrderRecords records = next(game, OrderRecords.class);
        // Rows are added after the server replies, so the test waits for exactly one row before
        // reading it.
        Harness.idleUntil(() -> records.orderList.getChildCount() == 1);
        LinearLayout row = (LinearLayout) records.orderList.getChildAt(0);
        // Cell 0 holds the server's order id, cell 1 the product and cell 3 the state, while cell
        // 2 goes unchecked.
        assertEquals(GameServer.orders().get(0).orderId, text(row, 0));
        assertEquals("mswd_30", text(row, 1));
        assertEquals("未完成", text(row, 3));
    }

    @Test
    public void unknownPlayerIsToldAndTheScreenCloses() throws Exception {
        OrderRecords records = Harness.open(OrderRecords.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderRecords.class).putExtra("GAME_ID", "TST"));
        assertEquals("查無此帳號", Harness.dialogMessage(1));
        Harness.dialogOk();
        // The screen closes only through the dialog's OK.
        assertTrue(records.isFinishing());
    }

    /**
     * Each cell must be a TextView, or the cast fails.
     */
    private static String text(LinearLayout row, int cell) {
        return ((TextView) row.getChildAt(cell)).getText().toString();
    }
}
