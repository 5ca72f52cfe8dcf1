/*
 * Robolectric tests of the bank screen that payByBank opens. open starts a harness with a server,
 * inits the plug-in, grants the SMS permissions, pays by bank and builds BankActivity from the
 * intent the game started. The page answers through the JavaScript interface registered as
 * "entry", which pageSays calls directly. The tests check the BLUE_PAY_RESULT events, the back
 * button label, filtering by origin, the cancel code and the 30-second load timeout with its
 * refresh button.
 */
package com.lanrevan.ui;

import static com.obdaren.lib.lanrevan.PluginHarness.awaitEvent;
import static com.obdaren.lib.lanrevan.PluginHarness.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.obdaren.lib.lanrevan.LanreVanPlugin;
import com.obdaren.lib.lanrevan.PluginHarness;
import com.obdaren.lib.lanrevan.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BankActivityTest {
    private PluginHarness h;
    private BankActivity bank;
    private WebView web;

    @After
    public void tearDown() {
        // h is set only in open, so each test must call open before this teardown runs.
        h.close();
    }

    /** The game pays through a Vietnamese bank: the plug-in opens the bank screen. */
    private void open() throws Exception {
        open("gems");
    }

    private void open(String propsName) throws Exception {
        h = new PluginHarness(true);
        h.init();
        h.grant(PluginHarness.SMS_PERMISSIONS);
        LanreVanPlugin.payByBank("t1", "VND", "20000", propsName, "PUBLISHER_VN_BANK", false);
        // The activity is built from the very intent the plug-in started, so it gets the extras
        // the game's payment sent.
        bank = Robolectric.buildActivity(BankActivity.class, shadowOf(h.game).getNextStartedActivity()).setup().get();
        // The page the tests inspect and drive is this web view.
        web = bank.findViewById(R.id.wb_content);
    }

    private void pageSays(String json) {
        ((BankActivity.JsCallback) shadowOf(web).getJavascriptInterface("entry")).callback(json);
    }

    private String backLabel() {
        return ((Button) bank.findViewById(R.id.btn_back)).getText().toString();
    }

    @Test
    public void loadsTheBankPageAndReportsItsStatus() throws Exception {
        open();
        // The whole URL is compared, so any change in parameter order or an added parameter breaks
        // this check.
        assertEquals("http://localhost:18765/bank/vn?&productId=1001&price=20000&promotionId=2001"
                + "&transactionId=t1&propsName=gems&msisdn=&customerId=&bankType=vn", shadowOf(web).getLastLoadedUrl());
        pageSays("{\"status\":200}");
        JSONObject paid = awaitEvent("BLUE_PAY_RESULT", 1);
        assertEquals(200, paid.getInt("resultCode"));
        assertEquals("t1", paid.getString("bm_transactionId"));
        assertEquals(20000, paid.getInt("bm_price"));
        // Once the page has reported a status the button reads Back; before that it reads Cancel.
        assertEquals("Back", backLabel());
    }

    @Test
    public void productNameWithSpacesAndSignsReachesTheBankPageWhole() throws Exception {
        open("Gold & Gems +1");
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // getQueryParameter decodes the value, so this passes only if the spaces, & and + were
        // percent-encoded when the URL was built; a bare & would end the value early.
        assertEquals("Gold & Gems +1", page.getQueryParameter("propsName"));
        assertEquals("vn", page.getQueryParameter("bankType"));
    }

    @Test
    public void ignoresStatusFromAnotherOrigin() throws Exception {
        open();
        // A page starting on another port gives the web view an origin other than the server's, so
        // the status the page then sends must be dropped.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost:18766/bank/vn", null);
        pageSays("{\"status\":200}");
        // settle lets any posted work run before the test checks that nothing was reported.
        PluginHarness.settle();
        assertTrue(events("BLUE_PAY_RESULT").isEmpty());
        assertEquals("Cancel", backLabel());
    }

    @Test
    public void statusThatIsNotJsonReports405() throws Exception {
        open();
        pageSays("paid");
        assertEquals(405, awaitEvent("BLUE_PAY_RESULT", 1).getInt("resultCode"));
    }

    @Test
    public void cancelReports603() throws Exception {
        open();
        bank.findViewById(R.id.btn_back).performClick();
        assertEquals(603, awaitEvent("BLUE_PAY_RESULT", 1).getInt("resultCode"));
        assertTrue(bank.isFinishing());
    }

    @Test
    public void secondBackPressReports603() throws Exception {
        open();
        // The first back press reports nothing and leaves the screen open; only the second reports
        // 603 and finishes.
        bank.onBackPressed();
        PluginHarness.settle();
        assertTrue(events("BLUE_PAY_RESULT").isEmpty());
        assertFalse(bank.isFinishing());
        bank.onBackPressed();
        assertEquals(603, awaitEvent("BLUE_PAY_RESULT", 1).getInt("resultCode"));
        assertTrue(bank.isFinishing());
    }

    @Test
    public void noPageInThirtySecondsShowsTheErrorAndRefresh() throws Exception {
        open();
        // 31 simulated seconds pass the 30-second limit with no onPageFinished, so the web view is
        // hidden and the error text and refresh button show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.VISIBLE, bank.findViewById(R.id.btn_complete).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("Server time out", ((TextView) bank.findViewById(R.id.tv_error)).getText().toString());

        bank.findViewById(R.id.btn_complete).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        // The reloaded page comes; a later refresh that gets no page times out again.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Two seconds after the page finished the earlier wait must not fire; the refresh that
        // follows starts a new 30-second wait, which does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        bank.findViewById(R.id.btn_complete).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.GONE, web.getVisibility());
    }
}
