/*
 * Keeps the SDK's session state in static fields and fills it in init. The calling thread reads
 * the app's manifest meta-data and the SIM's country. A worker thread then posts the init request;
 * on a 200 answer it stores the bank URLs, the price tables and the SMS number and uploads pending
 * transaction records. Only after that does it post the result to the callback on the main thread.
 * A failed request or unreadable JSON is reported as "500" with the exception text. LanreVan reads
 * productId, the SMS number and the country from here, and exit resets only the state fetched from
 * the server.
 */
package com.lanrevan.pay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lanrevan.core.cache.TransRecordStore;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.PendingRecord;
import com.lanrevan.helper.BlueUtils;
import com.lanrevan.interfaceClass.BlueInitCallback;
import com.lanrevan.sdk.exception.LanreVanException;
import com.lanrevan.support.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The SDK's session with the payment server: init reads the app's settings and the SIM's country,
 * fetches the server's configuration and uploads the pending SMS records.
 */
public class Client {
    /** The phone country code of the SIM: 66, 84, 62 or 86, else 0. */
    public static int CONTRY_CODE;
    /**
     * Both URLs stay null until a 200 init answer fills them. exit replaces the object rather than
     * clearing it, so anyone holding the old reference keeps the old URLs.
     */
    public static BankChargeInfo m_BankChargeInfo = new BankChargeInfo();
    /** Each card channel's price table from the init answer, by lower-case channel name. */
    public static JSONObject m_PriceTable;
    /** Where SMS payments are sent, from the init answer. */
    static String smsNumber;
    /**
     * Set by init with meta.get and String.valueOf, so a numeric manifest value such as 1001
     * becomes "1001" and a missing key becomes the text "null".
     */
    private static String productId;
    private static String promotionId;

    public static class BankChargeInfo {
        public String vnBankUrl;
        public String idBankUrl;
    }

    public static String getProductId() {
        return productId;
    }

    public static String getPromotionId() {
        return promotionId;
    }

    public static void init(Activity activity, final BlueInitCallback callback) {
        // The worker thread keeps the application context rather than the activity.
        final Context context = activity.getApplicationContext();
        Bundle meta;
        try {
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, an empty Bundle takes its place and every setting
            // reads as missing.
            meta = new Bundle();
        }
        productId = String.valueOf(meta.get("lanrevan.productId"));
        promotionId = String.valueOf(meta.get("lanrevan.promotionId"));
        ApiUrls.setServer(meta.getString("lanrevan.server"));
        // Read once per init, so a SIM change takes effect only when init runs again; an empty
        // operator string gives 0.
        CONTRY_CODE = countryCode(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator());

        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                String msg;
                try {
                    JSONObject answer = ClientHelper.post(context, "fwflag", "init",
                            "productId", productId, "promotionId", promotionId,
                            "countryCode", String.valueOf(CONTRY_CODE),
                            "deviceId", BlueUtils.getDeviceId(context),
                            "sdkVersion", String.valueOf(BlueUtils.getSdkVersion()));
                    // optInt gives 0 when the code is missing, so such an answer is reported as
                    // "0", not as success.
                    result = String.valueOf(answer.optInt("code"));
                    msg = answer.optString("desc");
                    if ("200".equals(result)) {
                        m_BankChargeInfo.vnBankUrl = answer.optString("vnBankUrl");
                        m_BankChargeInfo.idBankUrl = answer.optString("idBankUrl");
                        // optJSONObject leaves this null when "prices" is absent, and
                        // BlueUtils.loadPriceMaps then returns empty lists.
                        m_PriceTable = answer.optJSONObject("prices");
                        smsNumber = answer.optString("smsNumber");
                        // The upload runs on this worker thread before the result is posted, so
                        // initComplete arrives only after every pending record has been tried.
                        uploadPendingRecords(context);
                    }
                } catch (LanreVanException | JSONException e) {
                    // When the request or its JSON fails, the static fields keep whatever an
                    // earlier successful init stored.
                    result = "500";
                    msg = e.getMessage();
                }
                final String finalResult = result;
                final String finalMsg = msg;
                // The result is posted to the main looper, so initComplete may touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.initComplete(finalResult, finalMsg);
                    }
                });
            }
        }).start();
    }

    /**
     * Forgets what init fetched from the server.
     */
    public static void exit() {
        // productId, promotionId and CONTRY_CODE survive exit; only the state fetched from the
        // server is reset.
        m_BankChargeInfo = new BankChargeInfo();
        m_PriceTable = null;
        smsNumber = null;
    }

    private static int countryCode(String simOperator) {
        // The first three digits of the SIM operator code are its mobile country code: "52001"
        // gives "520", which maps to 66. A null operator or one shorter than three characters maps
        // to 0.
        String mcc = simOperator == null || simOperator.length() < 3 ? "" : simOperator.substring(0, 3);
        switch (mcc) {
            case "520": return 66; // Thailand
            case "452": return 84; // Vietnam
            case "510": return 62; // Indonesia
            case "460": return 86; // China
            default: return 0;
        }
    }

    /**
     * Sends each pending record to the server and deletes each one that it accepts.
     */
    private static void uploadPendingRecords(Context context) {
        List<PendingRecord> records = new TransRecordStore(context).queryPendingRecords();
        // A null list from the store counts as nothing to upload.
        if (records == null) {
            return;
        }
        for (PendingRecord record : records) {
            try {
                JSONObject answer = ClientHelper.post(context, "fwflag", "upload",
                        "transactionId", record.transactionId, "desc", record.desc,
                        "productId", record.productId, "promotionId", record.promotionId,
                        "imsi", record.imsi, "imei", record.imei, "timestamp", record.timestamp,
                        "sdkVersion", record.sdkVersion, "romVersion", String.valueOf(record.romVersion),
                        "payType", record.payType);
                // A record the server does not answer with 200, or whose request fails, stays
                // stored for the next init, and one failure does not stop the rest.
                if (answer.optInt("code") == 200) {
                    new TransRecordStore(context).deleteRecord(record.transactionId);
                }
            } catch (LanreVanException | JSONException e) {
                Logger.info("upload of " + record.transactionId + " failed: " + e.getMessage());
            }
        }
    }
}
