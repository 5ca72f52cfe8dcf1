/*
 * Turns a game's payment calls into a server request, an SMS, a browser page or a pay screen.
 * Because each call replaces BlueManager's callback, results still due from an earlier payment go
 * to the newest callback. Outcomes are built as a Billing and passed to
 * BlueManager.mExecuteCallback, either directly or from a worker thread. Server requests share
 * ask, which reports the server's code or 500, while the bank and pay-UI screens report their own
 * results. All state is static except checkNum, which lives on the single instance.
 */
package com.lanrevan.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lanrevan.core.cache.TransRecordStore;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Billing;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.PayEntry;
import com.lanrevan.helper.BlueUtils;
import com.lanrevan.sdk.exception.LanreVanException;
import com.lanrevan.support.Logger;
import com.lanrevan.ui.BankActivity;
import com.lanrevan.ui.PayUIActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's pay calls. Each makes its callback the current one (BlueManager) and reports every
 * outcome to it on the main thread; showDialog also shows the outcome's text in a dialog.
 */
public class LanreVan {
    // The pay types that go with each result; the bank screen reports its own as 14.
    private static final int PAY_SMS = 1;
    private static final int PAY_CASHCARD = 2;
    private static final int PAY_OFFLINE = 3;
    private static final int PAY_WALLET = 4;
    /**
     * Each status request waits this long first, so a checkNum of 5 spans at least 10 s.
     */
    private static final long SMS_CHECK_INTERVAL_MS = 2000;

    /**
     * checkNum lives on this one instance, so setCheckNum applies to every later SMS payment.
     */
    private static final LanreVan instance = new LanreVan();
    private static boolean landscape;
    /**
     * Only payByCashcard reads this, at the moment it starts.
     */
    private static boolean showCardLoading;
    /** How many times an SMS payment asks the server whether it is paid. */
    private byte checkNum;

    public static LanreVan getInstance() {
        return instance;
    }

    public static void setLandscape(boolean isLandscape) {
        landscape = isLandscape;
    }

    public static boolean getLandscape() {
        return landscape;
    }

    public static void setShowCardLoading(boolean isShow) {
        showCardLoading = isShow;
    }

    /**
     * A byte holds at most 127 checks; 0 or a negative value turns status checks off.
     */
    public void setCheckNum(byte checkNum) {
        this.checkNum = checkNum;
    }

    /**
     * Asks the server to charge a prepaid card; the loading dialog shows meanwhile when
     * setShowCardLoading(true) was called.
     */
    public void payByCashcard(Activity act, String customerId, String transactionId, String propsName,
                              String publisher, String cardNo, String serialNo, IPayCallback callback) {
        BlueManager.setPayCallback(callback);
        // The price is fixed at "0", so the result's price is 0 whatever the card was worth; the
        // currency follows the SIM's country.
        Billing billing = billing(act, BlueUtils.getCurrencyCode(Client.CONTRY_CODE), "0",
                transactionId, publisher, propsName);
        // The dialog flag is false, so card results never show a dialog. The card and serial
        // numbers go to the server as form fields.
        ask(act, PAY_CASHCARD, false, showCardLoading, billing, "fwflag", "cashcard",
                "productId", Client.getProductId(), "customerId", customerId,
                "transactionId", transactionId, "propsName", propsName, "publisher", publisher,
                "cardNo", cardNo, "serialNo", serialNo);
    }

    public void payBySMS(Activity act, String transactionId, String currency, String price, int smsId,
                         String propsName, boolean isShowDialog, IPayCallback callback) {
        // Passes an empty msisdn, which each status check then sends.
        payBySMSV2(act, transactionId, currency, price, smsId, propsName, "", isShowDialog, callback);
    }

    /**
     * Sends the payment SMS, keeps it as a pending record for the next init to upload and reports
     * 201; then, with a check number above 0, asks the server that many times and reports 200
     * once it is paid.
     */
    public void payBySMSV2(final Activity act, final String transactionId, String currency, String price,
                           int smsId, String propsName, final String msisdn, final boolean isShowDialog,
                           IPayCallback callback) {
        BlueManager.setPayCallback(callback);
        // The publisher is fixed to "SMS", so that is the result's publisher.
        final Billing billing = billing(act, currency, price, transactionId, "SMS", propsName);
        final int showDialog = isShowDialog ? 1 : 0;
        try {
            // The text is "LV", the product id, smsId and the transaction id, joined by spaces:
            // smsId 3 and transaction t1 give "LV <productId> 3 t1". No sent or delivery intents
            // are passed, so reaching the next line only means the message was handed to
            // SmsManager.
            SmsManager.getDefault().sendTextMessage(Client.smsNumber, null,
                    "LV " + Client.getProductId() + " " + smsId + " " + transactionId, null, null);
        } catch (RuntimeException e) {
            // No SMS number before init, or no permission or SMS service on this device.
            billing.desc = "The SMS could not be sent: " + e.getMessage();
            BlueManager.mExecuteCallback.notifyResult(PAY_SMS, 500, showDialog, billing);
            return;
        }
        // The record is saved only after sendTextMessage returns, so a send that throws leaves no
        // record to upload.
        new TransRecordStore(act).saveRecord(transactionId, propsName, imsi(act),
                String.valueOf(System.currentTimeMillis()), PAY_SMS);
        billing.desc = "The SMS was sent; the payment completes when the operator confirms it.";
        // 201 is reported before any status check, so one transaction can reach the callback as
        // 201 and later as 200.
        BlueManager.mExecuteCallback.notifyResult(PAY_SMS, 201, showDialog, billing);

        // The count is copied before the thread starts, so a later setCheckNum does not change
        // this payment's checks.
        final int checks = checkNum;
        if (checks <= 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < checks; i++) {
                    try {
                        // The wait comes first, so with checkNum 3 the checks run about 2, 4 and 6
                        // s after sending, plus request time.
                        Thread.sleep(SMS_CHECK_INTERVAL_MS);
                        JSONObject answer = ClientHelper.post(act, "fwflag", "smsstatus",
                                "productId", Client.getProductId(), "transactionId", transactionId,
                                "msisdn", msisdn);
                        // Any other code counts as not paid yet. After the last try nothing more
                        // is reported, so the callback's last result stays 201.
                        if (answer.optInt("code") == 200) {
                            billing.desc = answer.optString("desc");
                            BlueManager.mExecuteCallback.notifyResult(PAY_SMS, 200, showDialog, billing);
                            return;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the checks without reporting anything.
                        return;
                    } catch (LanreVanException | JSONException e) {
                        // A failed request still uses up one of the tries.
                        Logger.info("SMS status of " + transactionId + " unknown: " + e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Asks the server for a code to pay at a counter or an ATM; reports it with the server's code
     * (201).
     */
    public void payByOffline(Activity act, String transactionId, String customerId, String currency,
                             String price, String propsName, String publisher, boolean isShowDialog,
                             IPayCallback callback) {
        BlueManager.setPayCallback(callback);
        // No loading dialog is shown. The server's paymentCode, when present, becomes the result's
        // offline payment code.
        ask(act, PAY_OFFLINE, isShowDialog, false,
                billing(act, currency, price, transactionId, publisher, propsName),
                "fwflag", "offline", "productId", Client.getProductId(), "customerId", customerId,
                "transactionId", transactionId, "currency", currency, "price", price,
                "propsName", propsName, "publisher", publisher);
    }

    /**
     * Bank publishers (vnbank, idbank) pay on the bank screen; the others on the server's wallet
     * page, which is opened and reported as 201.
     */
    public void payByWallet(Activity act, String customerId, String transactionId, String currency,
                            String price, String propsName, String publisher, String scheme,
                            boolean isShowDialog, IPayCallback callback) {
        BlueManager.setPayCallback(callback);
        // Bank publishers match in any letter case, and only this route passes customerId and
        // scheme on to the bank screen.
        if ("vnbank".equalsIgnoreCase(publisher) || "idbank".equalsIgnoreCase(publisher)) {
            open(act, BankActivity.class, entry(customerId, transactionId, currency, price, propsName, publisher, scheme));
            return;
        }
        BlueUtils.openWallet(act, "&publisher=" + encode(publisher) + "&transactionId=" + encode(transactionId)
                + "&customerId=" + encode(customerId) + "&price=" + encode(price)
                + "&currency=" + encode(currency) + "&scheme=" + encode(scheme));
        Billing billing = billing(act, currency, price, transactionId, publisher, propsName);
        billing.desc = "Complete the payment on the wallet page.";
        // 201 is reported as soon as the browser start is queued, before the user has paid,
        // because this call learns nothing of the outcome.
        BlueManager.mExecuteCallback.notifyResult(PAY_WALLET, 201, isShowDialog ? 1 : 0, billing);
    }

    /**
     * Opens the bank screen, which reports the bank page's outcome.
     */
    public void payByBank(Activity act, String transactionId, String currency, String price,
                          String propsName, String publisher, boolean isShowDialog, IPayCallback callback) {
        BlueManager.setPayCallback(callback);
        // The bank screen gets an empty customer id and a null scheme, unlike the bank route
        // through payByWallet.
        open(act, BankActivity.class, entry("", transactionId, currency, price, propsName, publisher, null));
    }

    /**
     * Opens the pay screen, where the user picks the channel; its results reach the callback.
     */
    public void payByUI(Activity act, String currency, String customerId, String price, String propsName,
                        int smsId, String scheme, IPayCallback callback) {
        BlueManager.setPayCallback(callback);
        // The transaction id and publisher are left null. smsId is added here because entry()
        // takes no parameter for it.
        PayEntry entry = entry(customerId, null, currency, price, propsName, null, scheme);
        entry.smsId = smsId;
        open(act, PayUIActivity.class, entry);
    }

    /**
     * Asks the server on a worker thread and reports its answer, or MessageTable 9 with code 500
     * when there is none.
     */
    private static void ask(final Context context, final int payType, final boolean isShowDialog,
                            final boolean loading, final Billing billing, final String... form) {
        // The dialog is shown before the thread starts. Its hide is posted before the result, so
        // on the main looper the dialog closes before the callback runs.
        if (loading) {
            BlueUtils.showLoading(context, "", "");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    JSONObject answer = ClientHelper.post(context, form);
                    // A missing code counts as 500, and the answer's desc replaces the Billing's
                    // text even when it is empty.
                    code = answer.optInt("code", 500);
                    billing.desc = answer.optString("desc");
                    // Stays null, not "", when the answer has no paymentCode.
                    billing.offlinePaymentCode = answer.optString("paymentCode", null);
                } catch (LanreVanException | JSONException e) {
                    Logger.info(e.getMessage());
                    code = 500;
                    // The no-answer text is used for every failure, including a reply that is not
                    // JSON.
                    billing.desc = MessageTable.getMessage((byte) 9);
                }
                if (loading) {
                    BlueUtils.hideLoading();
                }
                BlueManager.mExecuteCallback.notifyResult(payType, code, isShowDialog ? 1 : 0, billing);
            }
        }).start();
    }

    private static Billing billing(Context context, String currency, String price, String transactionId,
                                   String publisher, String propsName) {
        // A price that is not a whole number, such as "99.50" or null, is logged and becomes 0
        // instead of failing the payment.
        int amount = 0;
        try {
            amount = Integer.parseInt(price);
        } catch (NumberFormatException e) {
            Logger.info("price is not a whole number: " + price);
        }
        Billing billing = new Billing(context, currency, amount, transactionId);
        billing.setCPPayType(publisher);
        billing.propsName = propsName;
        return billing;
    }

    private static PayEntry entry(String customerId, String transactionId, String currency, String price,
                                  String propsName, String publisher, String scheme) {
        PayEntry entry = new PayEntry();
        entry.customId = customerId;
        entry.transactionId = transactionId;
        entry.currency = currency;
        entry.price = price;
        entry.propsName = propsName;
        entry.publisher = publisher;
        entry.scheme = scheme;
        // msisdn is set to "" so that an entry built here never carries a null msisdn.
        entry.msisdn = "";
        return entry;
    }

    private static void open(final Activity act, Class<? extends Activity> screen, PayEntry entry) {
        // The PayEntry travels as a Serializable extra named "entry", and the screen starts on the
        // UI thread.
        final Intent intent = new Intent(act, screen).putExtra("entry", entry);
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.startActivity(intent);
            }
        });
    }

    private static String imsi(Context context) {
        try {
            // Without the phone-state permission, getSubscriberId throws SecurityException, and
            // the record is then saved with an empty IMSI.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (SecurityException e) {
            return "";
        }
    }

    private static String encode(String value) {
        // String.valueOf makes a null value go out as the text "null".
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
