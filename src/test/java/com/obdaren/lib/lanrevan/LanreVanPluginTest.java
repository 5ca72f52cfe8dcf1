/*
 * Robolectric tests of the plug-in's static calls as the game makes them: init with its
 * READ_PHONE_STATE prompt and retries, offline, card, SMS and wallet payments, purchase listeners,
 * the card loading dialog and payByUI. Each test builds a PluginHarness with or without a running
 * server, then checks the JSON events the plug-in reports, the requests the server recorded and
 * what Robolectric saw started, sent or shown. awaitEvent is called with 1, 2, 3 as events of the
 * same name build up within a test.
 */
package com.obdaren.lib.lanrevan;

import static com.obdaren.lib.lanrevan.PluginHarness.awaitEvent;
import static com.obdaren.lib.lanrevan.PluginHarness.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.lanrevan.data.PayEntry;
import com.lanrevan.ui.PayUIActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanreVanPluginTest {
    private PluginHarness h;

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, and every test assigns h first.
        h.close();
    }

    @Test
    public void initAsksPhoneStateThenReportsSuccessOnceAndAgainAtOnce() throws Exception {
        h = new PluginHarness(true);
        LanreVanPlugin.init();
        PluginHarness.settle();
        // The prompt must have asked for READ_PHONE_STATE and nothing else.
        assertEquals(Collections.singletonList(Manifest.permission.READ_PHONE_STATE), h.answerPermissionPrompt(true));

        JSONObject first = awaitEvent("BLUE_PAY_INIT_RESULT", 1);
        assertTrue(first.getBoolean("isSuccess"));
        assertTrue(LanreVanPlugin.isInitialized());

        // A second init after success reports success again at once, and the server still records
        // only one init request.
        LanreVanPlugin.init();
        PluginHarness.settle();
        assertTrue(awaitEvent("BLUE_PAY_INIT_RESULT", 2).getBoolean("isSuccess"));
        assertEquals(1, h.requests("init").size());

        LanreVanPlugin.uninit();
        assertFalse(LanreVanPlugin.isInitialized());
    }

    @Test
    public void initRefusedReportsFailureAndAsksAgainNextTime() throws Exception {
        h = new PluginHarness(true);
        // With a rationale to show, the refusal is not final: init fails, no guide alert appears
        // and no init request goes out.
        shadowOf(h.game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        LanreVanPlugin.init();
        PluginHarness.settle();
        h.answerPermissionPrompt(false);

        assertFalse(awaitEvent("BLUE_PAY_INIT_RESULT", 1).getBoolean("isSuccess"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(h.requests("init").isEmpty());

        Object refused = shadowOf(h.game).getLastRequestedPermission();
        LanreVanPlugin.init();
        PluginHarness.settle();
        // A different last request shows that the next init asked again.
        assertNotSame(refused, shadowOf(h.game).getLastRequestedPermission());
    }

    @Test
    public void initRefusedForGoodShowsGuideToSettingsAndStopsAsking() throws Exception {
        h = new PluginHarness(true);
        LanreVanPlugin.init();
        PluginHarness.settle();
        // With no rationale, the refusal counts as final, and an alert offers the app's settings
        // page.
        h.answerPermissionPrompt(false);

        assertFalse(awaitEvent("BLUE_PAY_INIT_RESULT", 1).getBoolean("isSuccess"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(h.game.getString(R.string.lanrevan_permission_hint_read_phone_state),
                shadowOf(alert).getMessage().toString());
        // Cleared so the next started activity is the one the alert's button opens.
        shadowOf(h.game).clearNextStartedActivities();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work on the main looper before the test reads the started
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(h.game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + h.game.getPackageName(), settings.getDataString());

        Object refused = shadowOf(h.game).getLastRequestedPermission();
        LanreVanPlugin.init();
        PluginHarness.settle();
        // The same last request means the second init asked nothing, and it reports no second
        // event either.
        assertSame(refused, shadowOf(h.game).getLastRequestedPermission());
        assertEquals(1, events("BLUE_PAY_INIT_RESULT").size());
    }

    @Test
    public void initWithoutServerFailsAndCanBeRetried() throws Exception {
        h = new PluginHarness(false);
        h.grant(Manifest.permission.READ_PHONE_STATE);
        LanreVanPlugin.init();
        assertFalse(awaitEvent("BLUE_PAY_INIT_RESULT", 1).getBoolean("isSuccess"));
        // A failed init leaves the plug-in uninitialised, so the init after the server starts
        // succeeds.
        assertFalse(LanreVanPlugin.isInitialized());

        h.server.start();
        LanreVanPlugin.init();
        assertTrue(awaitEvent("BLUE_PAY_INIT_RESULT", 2).getBoolean("isSuccess"));
    }

    @Test
    public void offlinePaymentReportsTheServersCodeOrFailure() throws Exception {
        h = new PluginHarness(true);
        h.init();
        LanreVanPlugin.payByOffline("t1", "c1", "IDR", "50000", "gems", "PUBLISHER_OFFLINE_ATM", false);
        JSONObject paid = awaitEvent("BLUE_PAY_RESULT", 1);
        assertEquals("success", paid.getString("result"));
        assertEquals(201, paid.getInt("resultCode"));
        assertEquals("atm", paid.getString("bm_publisher"));
        // The offline payment code comes back as exactly eight digits.
        assertTrue(paid.getString("bm_offlinePaymentCode").matches("\\d{8}"));

        // With the server stopped the failure still arrives as an event, result fail with code
        // 500, not as an exception thrown to the game.
        h.server.stop();
        LanreVanPlugin.payByOffline("t2", "c1", "IDR", "50000", "gems", "PUBLISHER_OFFLINE_OTC", false);
        JSONObject failed = awaitEvent("BLUE_PAY_RESULT", 2);
        assertEquals("fail", failed.getString("result"));
        assertEquals(500, failed.getInt("resultCode"));
    }

    @Test
    public void cardPaymentFailsUntilPaidAndReachesListenersUntilRemoved() throws Exception {
        h = new PluginHarness(true);
        h.init();
        List<Integer> heard = new ArrayList<Integer>();
        // The listener records each result code; the third payment comes after removal, so heard
        // must end with only two codes.
        LanreVanPlugin.addPurchaseCallback("shop", (code, message) -> heard.add(code));

        LanreVanPlugin.payByCashcard("t1", "THB", "gems", "PUBLISHER_12CALL", "1234567890", "c1");
        assertEquals("fail", awaitEvent("BLUE_PAY_RESULT", 1).getString("result"));
        // PUBLISHER_12CALL is sent to the server as the publisher 12call.
        assertEquals("12call", h.requests("cashcard").get(0).get("publisher"));

        h.server.setPaid(true);
        LanreVanPlugin.payByCashcard("t2", "THB", "gems", "PUBLISHER_12CALL", "1234567890", "c1");
        JSONObject paid = awaitEvent("BLUE_PAY_RESULT", 2);
        assertEquals("success", paid.getString("result"));
        assertEquals(200, paid.getInt("resultCode"));

        LanreVanPlugin.removePurchaseCallback("shop");
        LanreVanPlugin.payByCashcard("t3", "THB", "gems", "PUBLISHER_12CALL", "1234567890", "c1");
        awaitEvent("BLUE_PAY_RESULT", 3);
        assertEquals(List.of(508, 200), heard);
    }

    @Test
    public void cardLoadingShowsWhileTheCardIsCharged() throws Exception {
        h = new PluginHarness(true);
        h.init();
        LanreVanPlugin.setShowCardLoading(true);
        LanreVanPlugin.payByCashcard("t1", "THB", "gems", "PUBLISHER_12CALL", "1234567890", "c1");
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog must already show before the result arrives.
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        awaitEvent("BLUE_PAY_RESULT", 1);
        // The dialog is gone once the result has been reported.
        assertFalse(loading.isShowing());
    }

    @Test
    public void smsPaymentWithPermissionsRefusedReportsPermission() throws Exception {
        h = new PluginHarness(true);
        h.init();
        LanreVanPlugin.payBySMS("t1", "THB", "1000", 3, "gems", false);
        PluginHarness.settle();
        h.answerPermissionPrompt(false);
        JSONObject refused = awaitEvent("BLUE_PAY_RESULT", 1);
        assertEquals("fail", refused.getString("result"));
        assertEquals("permission", refused.getString("reason"));
        // A refused SMS permission gives a fail event with reason permission and no resultCode at
        // all.
        assertFalse(refused.has("resultCode"));
    }

    @Test
    public void smsPaymentWhileAPromptIsOpenIsCancelledAndReportsPermission() throws Exception {
        h = new PluginHarness(true);
        h.init();
        LanreVanPlugin.payBySMS("a", "THB", "1000", 3, "gems", false);
        // The second payment starts while the first one's prompt is open; the first event is
        // already a permission failure, and after settling no SMS has been sent.
        LanreVanPlugin.payBySMS("b", "THB", "1000", 3, "gems", false);
        JSONObject refused = awaitEvent("BLUE_PAY_RESULT", 1);
        assertEquals("permission", refused.getString("reason"));
        PluginHarness.settle();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void smsPaymentSendsOneSmsAndReportsPending() throws Exception {
        h = new PluginHarness(true);
        h.init();
        h.grant(PluginHarness.SMS_PERMISSIONS);
        LanreVanPlugin.payBySMS("t1", "THB", "1000", 3, "gems", false);
        JSONObject sent = awaitEvent("BLUE_PAY_RESULT", 1);
        assertEquals(201, sent.getInt("resultCode"));
        assertEquals("SMS", sent.getString("bm_publisher"));
        assertEquals("4500", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        PluginHarness.settle();
        // Without a check count set, no status request follows the send.
        assertTrue(h.requests("smsstatus").isEmpty());
    }

    @Test
    public void checkNumAsksTheServerUntilTheSmsIsPaid() throws Exception {
        h = new PluginHarness(true);
        h.init();
        h.grant(PluginHarness.SMS_PERMISSIONS);
        h.server.setPaid(true);
        // With a check count set the plug-in asks the server for the SMS status after reporting
        // 201; the server already says paid, so one check ends it with 200.
        LanreVanPlugin.setCheckNum(3);
        LanreVanPlugin.payBySMS("t1", "THB", "1000", 3, "gems", false);
        assertEquals(201, awaitEvent("BLUE_PAY_RESULT", 1).getInt("resultCode"));
        assertEquals(200, awaitEvent("BLUE_PAY_RESULT", 2).getInt("resultCode"));
        assertEquals(1, h.requests("smsstatus").size());
    }

    @Test
    public void walletPaymentOpensTheServersWalletPage() throws Exception {
        h = new PluginHarness(true);
        h.init();
        LanreVanPlugin.payByWallet("c1", "t1", "THB", "1000", "gems", "PUBLISHER_LINE", "game://paid", false);
        JSONObject opened = awaitEvent("BLUE_PAY_RESULT", 1);
        assertEquals(201, opened.getInt("resultCode"));
        Intent page = shadowOf(h.game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Opened in an outside viewer through ACTION_VIEW; only the start of the URL is compared
        // because more parameters follow.
        assertTrue(page.getDataString(), page.getDataString().startsWith(
                "http://localhost:18765/api?fwflag=wallet&publisher=line&transactionId=t1&customerId=c1"));
    }

    @Test
    public void payByUIOpensThePayScreenWithTheEntry() throws Exception {
        h = new PluginHarness(true);
        h.init();
        LanreVanPlugin.payByUI("", "c1", "1000", "gems", 3, "game://paid");
        PluginHarness.settle();
        Intent screen = shadowOf(h.game).getNextStartedActivity();
        assertEquals(PayUIActivity.class.getName(), screen.getComponent().getClassName());
        PayEntry entry = (PayEntry) screen.getSerializableExtra("entry");
        // An empty currency reaches the pay screen as TRF.
        assertEquals("TRF", entry.getCurrency());
        assertEquals("c1", entry.getCustomId());
        assertEquals(3, entry.getSmsId());
        assertEquals("game://paid", entry.scheme);
    }
}
