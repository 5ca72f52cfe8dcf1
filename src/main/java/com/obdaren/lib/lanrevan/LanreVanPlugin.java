/*
 * Connects a Cocos2d-x JavaScript game to the LanreVan payment client. Static entry points
 * initialize the client and start card, bank, wallet, SMS, offline or UI purchases, and results go
 * back to the script side as custom events. Initialization state lives in three static flags and
 * is finished through initCallback, which sets isInited only on a "200" result. Every purchase
 * passes the shared payCallback, which notifies each Java listener registered through
 * addPurchaseCallback and then sends a "BLUE_PAY_RESULT" event. callback() builds each event as a
 * URL-encoded JSON payload inside a script string and evaluates it on the GL thread.
 */
package com.obdaren.lib.lanrevan;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.obdaren.nativeutil.BaseEntryActivity;
import com.lanrevan.interfaceClass.BlueInitCallback;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.ClientHelper;
import com.lanrevan.pay.IPayCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class LanreVanPlugin {
    private static final String TAG = "LanreVan";

    /**
     * Requested before bank and SMS payments; the denial branches check the rationale only for the
     * three SMS entries, not for READ_PHONE_STATE.
     */
    private static final String[] PERMISSION_NEEDED = new String[] {
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.SEND_SMS,
        Manifest.permission.READ_SMS,
        Manifest.permission.READ_PHONE_STATE,
    };

    /**
     * Java-side purchase listeners keyed by a caller-chosen name; putting an existing key replaces
     * the earlier listener, so each key gets one notification per finished purchase. It is a plain
     * HashMap with no synchronization.
     */
    private static Map<String, ILanreVanPurchaseCallback> registry = new HashMap<String, ILanreVanPurchaseCallback>();
    /**
     * True from the moment init() schedules its work until the client answers or permission is
     * denied; while it is set, further init() calls return without starting a second request or
     * sending an event.
     */
    private static boolean isInitCalled = false;
    /**
     * Set only by a "200" init result and cleared only by uninit().
     */
    private static boolean isInited = false;
    /**
     * Turned false once READ_PHONE_STATE is denied and can no longer be asked for in-app; nothing
     * in this class sets it back, so every later init() returns at once with no event.
     */
    private static boolean canDoInit = true;

    /**
     * payCallback calls the listener stored here for every finished purchase, before the script
     * event is sent.
     */
    public static void addPurchaseCallback(String key, ILanreVanPurchaseCallback cb) {
        registry.put(key, cb);
    }

    public static void removePurchaseCallback(String key) {
        registry.remove(key);
    }

    public static boolean isInitialized() {
        return isInited;
    }

    /**
     * Reports whether an init request is in flight, not whether it succeeded.
     */
    public static boolean isInitializing() {
        return isInitCalled;
    }

    public static void setLandScape(boolean isLandScape) {
        Log.d(TAG, "setLandScape " + isLandScape);
        LanreVan.setLandscape(isLandScape);
    }

    public static void setShowCardLoading(boolean isShow) {
        Log.d(TAG, "setShowCardLoading " + isShow);
        LanreVan.setShowCardLoading(isShow);
    }

    /**
     * The int is narrowed to a byte, so only the low 8 bits reach the client: 300 becomes 44, and
     * 200 becomes -56.
     */
    public static void setCheckNum(int checkNum) {
        Log.d(TAG, "setCheckNum " + checkNum);
        LanreVan.getInstance().setCheckNum((byte) checkNum);
    }

    /**
     * Three cases: already initialized sends a success event at once; not yet requested marks the
     * request in flight and continues on the UI thread; already in flight returns silently,
     * because the pending request will report through initCallback.
     */
    public static void init() {
        Log.d(TAG, "init");

        if (!canDoInit) {
            Log.d(TAG, "can not do init");
            return;
        }
        if (isInited) {
            initCallback(true);
        } else if (!isInitCalled) {
            isInitCalled = true;
            // The cast requires the global context to be a BaseEntryActivity, otherwise a
            // ClassCastException is thrown here.
            final BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread because initialization may have completed
                    // between scheduling and running; the in-flight flag is cleared here since no
                    // client call follows.
                    if (isInited) {
                        isInitCalled = false;
                        initCallback(true);
                    } else {
                        act.requestPermissionWithExplaination(
                                new String[] {Manifest.permission.READ_PHONE_STATE},
                                act.getString(R.string.lanrevan_permission_explain_read_phone_state),
                                new BaseEntryActivity.IRequestPermissionsCallback() {
                                    @Override
                                    public void onRequestPermissionResult(boolean result, List<String> permissions) {
                                        if (result) {
                                            // isInitCalled stays true until the client calls
                                            // initComplete, which clears it.
                                            Client.init(act, initCallback);
                                        } else {
                                            // shouldShowRequestPermissionRationale returns false
                                            // when the system will no longer show the prompt, so
                                            // the user is pointed to the settings screen and init
                                            // is disabled for good.
                                            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                                    act, Manifest.permission.READ_PHONE_STATE)) {
                                                act.showGuideToSettingForPermissionAlert(
                                                        act.getString(R.string.lanrevan_permission_hint_read_phone_state));

                                                canDoInit = false;
                                            }
                                            // Clearing the flag lets a later init() ask again,
                                            // unless canDoInit was just turned off.
                                            isInitCalled = false;
                                            initCallback(false);
                                        }
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Clearing isInited makes the next init() go through the permission request and client init
     * again; isInitCalled and canDoInit are left as they are.
     */
    public static void uninit() {
        Log.d(TAG, "uninit");
        Client.exit();
        isInited = false;
    }

    /**
     * Unlike the other pay methods this runs on the calling thread and asks for no permission. A
     * publisher name missing from the mapping is passed on as null.
     */
    public static void payByCashcard(String tId, String currency, String propsName,
                                     String publisher, String price, String customerId) {
        Log.d(TAG, "payByCashcard(" + tId + "," + currency + "," + propsName + "," +
                    publisher + "," + price + "," + customerId + ")");
        BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();
        LanreVan.getInstance().payByCashcard(act, tId, currency, propsName,
                                            PUBLISHER_NAME_CODE_MAPPING.get(publisher),
                                            price, customerId, payCallback);
    }

    /**
     * Needs all of PERMISSION_NEEDED before the client is called; a null or empty currency is
     * replaced by "TRF".
     */
    public static void payByBank(final String tId, final String currency, final String price,
                                 final String propsName, final String publisher, final boolean isShowDialog) {
        Log.d(TAG, "payByBank(" + tId + "," + currency + "," + price + "," +
                    propsName + "," + isShowDialog + ")");
        final BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.requestPermissionWithExplaination(
                        PERMISSION_NEEDED,
                        act.getString(R.string.lanrevan_permission_explain_sms),
                        new BaseEntryActivity.IRequestPermissionsCallback() {
                            @Override
                            public void onRequestPermissionResult(boolean result, List<String> permissions) {
                                if (result) {
                                    LanreVan.getInstance().payByBank(
                                            act,
                                            tId,
                                            (currency == null || currency.isEmpty()) ? "TRF" : currency,
                                            price,
                                            propsName,
                                            PUBLISHER_NAME_CODE_MAPPING.get(publisher),
                                            isShowDialog, payCallback);
                                } else {
                                    // If any of the three SMS permissions can no longer be asked
                                    // for in-app, the settings guide is shown. In either case the
                                    // script gets a fail event with reason "permission" while
                                    // payCallback is never reached, so Java listeners hear nothing
                                    // about this attempt.
                                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                            act, Manifest.permission.RECEIVE_SMS) ||
                                        !ActivityCompat.shouldShowRequestPermissionRationale(
                                            act, Manifest.permission.SEND_SMS) ||
                                        !ActivityCompat.shouldShowRequestPermissionRationale(
                                            act, Manifest.permission.READ_SMS)) {
                                        act.showGuideToSettingForPermissionAlert(
                                            act.getString(R.string.lanrevan_permission_hint_sms));
                                    }

                                    Map<String, Object> resultMap = new HashMap<String, Object>();
                                    resultMap.put("result", "fail");
                                    resultMap.put("reason", "permission");
                                    callback("BLUE_PAY_RESULT", resultMap);
                                }
                            }
                        });
            }
        });
    }

    /**
     * No permission step; the client call is posted to the UI thread with the same "TRF" currency
     * default and publisher mapping as the bank flow.
     */
    public static void payByWallet(String uid, String customerId, String currency, String price, String propsName,
                                   String publisher, String url_scheme, boolean isShowDialog) {
        Log.d(TAG, "payByWallet(" + uid + "," + customerId + "," + currency + "," + price + "," + propsName + "," + publisher + "," + url_scheme + "," + isShowDialog + ")");
        final Activity act = (Activity) BaseEntryActivity.getContext();
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LanreVan.getInstance().payByWallet(act, uid, customerId,
                        (currency == null || currency.isEmpty()) ? "TRF" : currency, // currency
                        price, propsName,
                        PUBLISHER_NAME_CODE_MAPPING.get(publisher),
                        url_scheme, isShowDialog, payCallback);
            }
        });
    }

    /**
     * Same permission gate and denial event as payByBank, but moId is passed through and no
     * publisher code is sent.
     */
    public static void payBySMS(final String customerId, final String currency, final String price, final int moId,
                                final String propsName, final boolean isShowDialog) {
        Log.d(TAG, "payBySMS(" + customerId + "," + currency + "," + price + "," +
                    moId + "," + propsName + "," + isShowDialog + ")");
        final BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.requestPermissionWithExplaination(
                        PERMISSION_NEEDED,
                        act.getString(R.string.lanrevan_permission_explain_sms),
                        new BaseEntryActivity.IRequestPermissionsCallback() {
                            @Override
                            public void onRequestPermissionResult(boolean result, List<String> permissions) {
                                if (result) {
                                    LanreVan.getInstance().payBySMS(
                                            act, customerId,
                                            (currency == null || currency.isEmpty()) ? "TRF" : currency, price, moId,
                                            propsName, isShowDialog, payCallback);
                                } else {
                                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                            act, Manifest.permission.RECEIVE_SMS) ||
                                        !ActivityCompat.shouldShowRequestPermissionRationale(
                                            act, Manifest.permission.SEND_SMS) ||
                                        !ActivityCompat.shouldShowRequestPermissionRationale(
                                            act, Manifest.permission.READ_SMS)) {
                                        act.showGuideToSettingForPermissionAlert(
                                            act.getString(R.string.lanrevan_permission_hint_sms));
                                    }

                                    Map<String, Object> resultMap = new HashMap<String, Object>();
                                    resultMap.put("result", "fail");
                                    resultMap.put("reason", "permission");
                                    callback("BLUE_PAY_RESULT", resultMap);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Posted to the UI thread without a permission step; the currency default and publisher
     * mapping match the other flows.
     */
    public static void payByOffline(String uid, String customerId, String currency, String price, String propsName, String publisher, boolean isShowDialog) {
        Log.d(TAG, "payByOffline(" + uid + "," + customerId + "," + currency + "," + price + "," +
                    propsName + "," + isShowDialog + ")");
        final Activity act = (Activity) BaseEntryActivity.getContext();
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LanreVan.getInstance().payByOffline(act, uid, customerId,
                        (currency == null || currency.isEmpty()) ? "TRF" : currency, // currency
                        price, propsName,
                        PUBLISHER_NAME_CODE_MAPPING.get(publisher),
                        isShowDialog, payCallback);
            }
        });
    }

    /**
     * No publisher is passed here; moId and urlRecv go to the client unchanged.
     */
    public static void payByUI(String currency, String customerId, String price, String propsName, int moId, String urlRecv) {
        Log.d(TAG, "payByUI(" + currency + "," + customerId + "," + price + "," + propsName + "," + moId + "," + urlRecv + ")");
        final Activity act = (Activity) BaseEntryActivity.getContext();
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LanreVan.getInstance().payByUI(act,
                        (currency == null || currency.isEmpty()) ? "TRF" : currency,
                        customerId, price, propsName, moId, urlRecv, payCallback);
            }
        });
    }

    /**
     * Maps script-side publisher names to the codes the client receives. It is filled by the
     * static block below, and any name not listed maps to null.
     */
    private static final Map<String, String> PUBLISHER_NAME_CODE_MAPPING = new HashMap<String, String>();
    static {
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_12CALL", "12call");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_BANK", "bankcharge");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_BLUECOIN", "bluecoins");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_DCB", "dcb");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_DCB_INDOSAT", "dcb_indosat");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_DCB_SMARTFREN", "dcb_smartfren");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_DCB_TELENOR", "telenor");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_DCB_XL", "dcb_xl");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_HAPPY", "dtac");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_HOPE", "hope");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_LINE", "line");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_LYTOCARD", "lytocard");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_MOBIFONE", "mobifone");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_MOGPLAY", "indomog");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_OFFLINE_ATM", "atm");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_OFFLINE_OTC", "otc");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_SMS", "SMS");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_TRUEMONEY", "truemoney");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_UNIPIN", "unipin");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_VIETTEL", "viettel");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_VINAPHONE", "vinaphone");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_VN_BANK", "vnbank");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_ID_BANK", "idbank");
        PUBLISHER_NAME_CODE_MAPPING.put("PUBLISHER_VTC", "vtc");
    }

    /**
     * resultCode is always the same value as payMessage.getCode().
     */
    public static interface ILanreVanPurchaseCallback {
        void onPurchaseResult(int resultCode, BlueMessage payMessage);
    }

    /**
     * Only the string "200" counts as success. isInitCalled is cleared in both branches, so after
     * a failure init() can be called again to retry.
     */
    private static final BlueInitCallback initCallback = new BlueInitCallback() {

        @Override
        public void initComplete(String result, String msg) {
            Log.d(TAG, "result:" + result + ", msg:" + msg);
            isInitCalled = false;

            if ("200".equals(result)) {
                isInited = true;
                initCallback(true);
            } else {
                initCallback(false);
            }
        }
    };


    /**
     * Shared by every pay method, so every client-reported purchase result flows through
     * onFinished.
     */
    private static IPayCallback payCallback = new IPayCallback() {
        private static final long serialVersionUID = 1L;

        public void onFinished(BlueMessage bm) {
            // Listeners run before the script event; an exception from one is logged and the loop
            // continues with the rest. The order follows HashMap iteration and is not defined.
            for (String key : registry.keySet()) {
                ILanreVanPurchaseCallback cb = registry.get(key);
                try {
                    cb.onPurchaseResult(bm.getCode(), bm);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            Map<String, Object> resultMap = new HashMap<String, Object>();
            // Detail fields use the "bm_" prefix; the script also receives resultCode and result
            // below.
            if (bm != null) {
                resultMap.put("bm_code", bm.getCode());
                resultMap.put("bm_desc", bm.getDesc());
                resultMap.put("bm_offlinePaymentCode", bm.getOfflinePaymentCode());
                resultMap.put("bm_publisher", bm.getPublisher());
                resultMap.put("bm_price", bm.getPrice());
                resultMap.put("bm_propsName", bm.getPropsName());
                resultMap.put("bm_transactionId", bm.getTransactionId());
            }

            resultMap.put("resultCode", bm.getCode());
            // Codes 200 and 201 both count as success; any other code, for example 404, is
            // reported as "fail" with its numeric resultCode.
            if (bm.getCode() == 200 || bm.getCode() == 201) {
                resultMap.put("result", "success");
            } else {
                resultMap.put("result", "fail");
            }
            callback("BLUE_PAY_RESULT", resultMap);

            // For an SMS purchase that ends with code 201, the client's description is also shown
            // as a long toast. The toast is built inside runOnUiThread, so onFinished does not
            // itself have to be on the UI thread.
            if ("SMS".equals(bm.getPublisher()) &&
                bm.getCode() == 201) {
                final BaseEntryActivity act = (BaseEntryActivity) BaseEntryActivity.getContext();
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(act, bm.getDesc(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public String onPrepared() {
            return ClientHelper.generateTid();
        }
    };

    /**
     * isInitialized reports the current flag rather than the outcome of this attempt. Example: a
     * permission denial sends {"isSuccess":false,"isInitialized":false}, while calling init()
     * after success sends {"isSuccess":true,"isInitialized":true} without contacting the client.
     */
    private static void initCallback(boolean isSuccess) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("isSuccess", isSuccess);
        result.put("isInitialized", isInited);
        callback("BLUE_PAY_INIT_RESULT", result);
    }

    /**
     * Copies the map into a JSONObject. putOpt skips null values, and an entry it rejects throws
     * JSONException, which is logged before the loop moves on. An empty or null map yields "{}".
     */
    private static void callback(String eventName, Map<String, Object> data) {
        final BaseEntryActivity context = (BaseEntryActivity) BaseEntryActivity.getContext();
        JSONObject jo = new JSONObject();
        if (data != null && !data.isEmpty()) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                try {
                    jo.putOpt(entry.getKey(), entry.getValue());
                } catch (JSONException ex) {
                    Log.d(TAG, ex.getMessage(), ex);
                }
            }
        }

        // Example: event "BLUE_PAY_RESULT" with {"result":"fail"} encodes to
        // %7B%22result%22%3A%22fail%22%7D, giving
        // cc.eventManager.dispatchCustomEvent("BLUE_PAY_RESULT",
        // JSON.parse(decodeURIComponent("%7B%22result%22%3A%22fail%22%7D")));. Percent-encoding
        // keeps quotes and backslashes in the JSON from ending the script's string literal.
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("cc.eventManager.dispatchCustomEvent(\"");
            sb.append(eventName);
            sb.append("\", JSON.parse(decodeURIComponent(\"");
            // decodeURIComponent does not turn '+' back into a space
            sb.append(URLEncoder.encode(jo.toString(), "utf-8").replace("+", "%20"));
            sb.append("\")));");
        } catch (UnsupportedEncodingException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        final String script = sb.toString();
        Log.d(TAG, "evalString -> " + script);
        // The script is evaluated through Cocos2dxJavascriptJavaBridge on the GL thread. When
        // there is no current context the event is only logged and never reaches the script side.
        if (context != null) {
            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString(script);
                }
            });
        }
    }
}
