/*
 * Robolectric tests of the pay screen that payByUI opens. open sets a SIM operator, inits the
 * plug-in, can drop the network, sets the orientation and builds PayUIActivity from the started
 * intent, then waits for the latest dialog to close. Helpers read a ListView's items as strings,
 * click one by its text, open the channel pop-up and read the error tip. The tests cover
 * orientation, the server's and the offline channel lists, card field checks, unpaid and paid card
 * charges, a null callback and the exchange table.
 */
package com.lanrevan.ui;

import static com.obdaren.lib.lanrevan.PluginHarness.await;
import static com.obdaren.lib.lanrevan.PluginHarness.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrevan.data.MessageTable;
import com.lanrevan.pay.LanreVan;
import com.obdaren.lib.lanrevan.LanreVanPlugin;
import com.obdaren.lib.lanrevan.PluginHarness;
import com.obdaren.lib.lanrevan.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayUIActivityTest {
    private PluginHarness h;
    private PayUIActivity screen;

    @After
    public void tearDown() {
        h.close();
    }

    /** A game on a Thai SIM inits the plug-in and calls payByUI; the pay screen opens. */
    private void open(boolean landscape, boolean online) throws Exception {
        h = new PluginHarness(true);
        // The operator is set before init so that it is already in place when the plug-in
        // initialises and the pay screen opens.
        shadowOf(h.game.getApplication().getSystemService(TelephonyManager.class)).setSimOperator("52001");
        h.init();
        if (!online) {
            // The network is dropped after init, so init still succeeds and only the pay screen
            // runs offline.
            shadowOf(h.game.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        LanreVanPlugin.setLandScape(landscape);
        LanreVanPlugin.payByUI("THB", "c1", "10000", "gems", 3, "game://paid");
        show();
    }

    private void show() {
        screen = Robolectric.buildActivity(PayUIActivity.class, shadowOf(h.game).getNextStartedActivity()).setup().get();
        // Expects the screen to have shown a dialog, since getLatestDialog would otherwise be
        // null, and waits for it to close before a test touches the screen.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    private static void pick(ListView list, String item) {
        // An item not in the list gives position -1, which getView does not accept.
        int position = items(list).indexOf(item);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Opens the channel pop-up and returns its list. */
    private ListView channelPopup() {
        screen.findViewById(R.id.rl_select_channel).performClick();
        // Robolectric keeps the last pop-up shown in the app, which here is the one the click just
        // opened.
        PopupWindow pop = shadowOf(h.game.getApplication()).getLatestPopupWindow();
        return pop.getContentView().findViewById(R.id.listview);
    }

    private String latestTip() {
        PopupWindow tip = shadowOf(h.game.getApplication()).getLatestPopupWindow();
        // Gives null when the latest pop-up is another kind, such as the channel list, or the tip
        // is no longer showing, so the await calls poll until the expected text appears.
        return tip instanceof ErrorTips && tip.isShowing()
                ? ((TextView) tip.getContentView().findViewById(R.id.tv_error_msg)).getText().toString() : null;
    }

    @Test
    public void portraitShowsTheServersChannelsAndTheFirstChannelsForm() throws Exception {
        open(false, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        // The amount "10000" is shown as 100THB, the amount divided by 100 with the currency after
        // it.
        assertEquals("100THB", ((TextView) screen.findViewById(R.id.tv_price)).getText().toString());
        assertEquals("SMS", ((TextView) screen.findViewById(R.id.tv_label_payment)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view1).getVisibility());
        assertEquals(MessageTable.getMessage((byte) 45), ((TextView) screen.findViewById(R.id.tv_tips)).getText().toString());
        // The server's list, SMS first; offline the list also has BlueCoins.
        assertEquals(List.of("SMS", "12call", "TrueMoney", "dtac", "Line"), items(channelPopup()));
    }

    @Test
    public void cardChannelChecksItsFieldThenChargesTheUnpaidCard() throws Exception {
        open(false, true);
        pick(channelPopup(), "12call");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view2).getVisibility());

        screen.findViewById(R.id.view_exchange).performClick();
        Dialog exchange = ShadowDialog.getLatestDialog();
        // The exchange dialog for 12call has two rows.
        assertEquals(2, ((ListView) exchange.findViewById(R.id.listview)).getAdapter().getCount());
        exchange.dismiss();

        screen.findViewById(R.id.btn_submit).performClick();
        // Submitting with the card field empty shows a tip and sends no cashcard request.
        await(() -> MessageTable.getMessage((byte) 43).equals(latestTip()));
        assertTrue(h.requests("cashcard").isEmpty());

        ((EditText) screen.findViewById(R.id.et_card_no1)).setText("123456");
        screen.findViewById(R.id.btn_submit).performClick();
        // With the server's paid flag off the charge reports 508, shows the unpaid tip and leaves
        // the screen open for another try.
        assertEquals(508, awaitEvent("BLUE_PAY_RESULT", 1).getInt("resultCode"));
        await(() -> "The card has not been paid".equals(latestTip()));
        assertEquals("123456", h.requests("cashcard").get(0).get("cardNo"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void paidCardClosesTheScreenAndReports200() throws Exception {
        open(false, true);
        h.server.setPaid(true);
        pick(channelPopup(), "dtac");
        ((EditText) screen.findViewById(R.id.happy_serial)).setText("111");
        ((EditText) screen.findViewById(R.id.happy_cardno)).setText("222");
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals(200, awaitEvent("BLUE_PAY_RESULT", 1).getInt("resultCode"));
        assertTrue(screen.isFinishing());
        // dtac's two fields are sent joined, serial first: "111" and "222" give the cardNo
        // "111222".
        assertEquals("111222", h.requests("cashcard").get(0).get("cardNo"));
    }

    @Test
    public void paymentWithoutACallbackStillClosesTheScreenOn200() throws Exception {
        h = new PluginHarness(true);
        h.init();
        h.server.setPaid(true);
        // Calls the SDK directly with a null callback, bypassing the plug-in; the screen must
        // still close after a paid charge.
        LanreVan.getInstance().payByUI(h.game, "THB", "c1", "10000", "gems", 3, "game://paid", null);
        show();
        pick(channelPopup(), "12call");
        ((EditText) screen.findViewById(R.id.et_card_no1)).setText("123456");
        screen.findViewById(R.id.btn_submit).performClick();
        await(() -> screen.isFinishing());
    }

    @Test
    public void channelPopupWithNoChannelsOpensEmpty() throws Exception {
        h = new PluginHarness(false);
        // An empty channel list must not keep the pop-up from showing.
        SelectChannelPop pop = new SelectChannelPop(h.game, "SMS", new ArrayList<String>());
        pop.showPopupWindow(h.game.getWindow().getDecorView());
        assertTrue(pop.isShowing());
    }

    @Test
    public void offlineShowsTheCountrysDefaultChannels() throws Exception {
        open(false, false);
        ListView popup = channelPopup();
        assertEquals(List.of("SMS", "BlueCoins", "12call", "TrueMoney", "dtac", "Line"), items(popup));
        pick(popup, "dtac");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view4).getVisibility());
        // Offline, dtac shows its own form with submit enabled.
        assertTrue(screen.findViewById(R.id.btn_submit).isEnabled());
        // No channel request was made, so this list is the country's default rather than the
        // server's.
        assertTrue(h.requests("channel").isEmpty());
    }

    @Test
    public void landscapeListsChannelsAndShowsTheExchangeTableInline() throws Exception {
        open(true, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        ListView channels = screen.findViewById(R.id.listview);
        assertEquals(List.of("SMS", "12call", "TrueMoney", "dtac", "Line"), items(channels));
        pick(channels, "12call");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_exchange).getVisibility());
        ListView table = screen.findViewById(R.id.list_exchange);
        assertEquals(2, table.getAdapter().getCount());
        // In landscape the exchange table is a list on the screen, not a dialog; its first row
        // reads "50 = 50THB".
        assertEquals("50 = 50THB", ((TextView) table.getAdapter().getView(0, null, table)
                .findViewById(R.id.tv_name)).getText().toString());
    }
}
