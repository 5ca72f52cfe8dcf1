/*
 * Static helpers for the SDK's screens and pay calls; their only state is one loading dialog. Some
 * read other classes: the wallet URL comes from ApiUrls, and price tables come from
 * Client.m_PriceTable once init has stored them. The dialog and toast helpers run their work on
 * the main thread through onMainThread, so the worker threads that LanreVan and Client start can
 * call them directly.
 */
package com.lanrevan.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.lanrevan.data.ApiUrls;
import com.lanrevan.pay.Client;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BlueUtils {
    /** The one loading dialog; showing another replaces it. */
    private static ProgressDialog loading;

    /**
     * The id of the app's resource of that type and name, or 0 when there is none.
     */
    public static int getResourceId(Context context, String type, String name) {
        // getIdentifier takes the name before the type, the reverse of this method's parameter
        // order, and it searches only this app's package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5.0, which becomes 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The name a pay channel is shown under; an unknown channel shows as it is called.
     */
    public static String getPayTypeDisplayName(String channel) {
        // The name is lower-cased with Locale.ROOT, so "LINE" and "line" both match whatever the
        // device language is; channel must not be null.
        switch (channel.toLowerCase(Locale.ROOT)) {
            case "sms": return "SMS";
            case "bluecoins": return "BlueCoins";
            case "12call": return "12Call";
            case "truemoney": return "TrueMoney";
            case "dtac": return "Happy";
            case "line": return "LINE Pay";
            case "vnbank": return "Vietnam bank";
            case "idbank": return "Indonesia bank";
            case "viettel": return "Viettel";
            case "mobifone": return "MobiFone";
            case "vinaphone": return "VinaPhone";
            case "vtc": return "VTC";
            case "atm": return "ATM";
            case "otc": return "Over the counter";
            case "indomog": return "Indomog";
            case "lytocard": return "LytoCard";
            default: return channel;
        }
    }

    public static void showLoading(final Context context, final String title, final String message) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                // Any dialog still showing is dismissed first, because once the field is
                // overwritten nothing could close the old one.
                if (loading != null) {
                    loading.dismiss();
                }
                // The true argument makes the dialog indeterminate: a spinner with no progress
                // value.
                loading = ProgressDialog.show(context, title, message, true);
            }
        });
    }

    public static void hideLoading() {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no dialog is showing, so it may be called more than once.
                if (loading != null) {
                    loading.dismiss();
                    loading = null;
                }
            }
        });
    }

    public static void showToast(final Context context, final String message) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void openWallet(Activity activity) {
        openWallet(activity, "");
    }

    /**
     * Opens the server's wallet page in the browser; query, if any, starts with "&".
     */
    public static void openWallet(final Activity activity, String query) {
        // The URL is the server address plus "?fwflag=wallet" and then query; the one-argument
        // overload passes "", so only fwflag is sent.
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(ApiUrls.getUrl(getLanguage(activity)) + "?fwflag=wallet" + query));
        // The Intent is built on the caller's thread but started on the UI thread, so callers may
        // be on a worker thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Takes phone country codes as Client.CONTRY_CODE holds them; 0 or any unlisted code gives "".
     */
    public static String getCurrencyCode(int countryCode) {
        switch (countryCode) {
            case 66: return "THB";
            case 84: return "VND";
            case 62: return "IDR";
            case 86: return "CNY";
            default: return "";
        }
    }

    /**
     * The channel's price table from the init answer, one map a row; empty when it has none.
     */
    public static List<Map<String, String>> loadPriceMaps(Context context, String channel) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // Before init has stored a table, or when the channel has no table, the list comes back
        // empty. The channel must match the key exactly.
        JSONArray table = Client.m_PriceTable == null ? null : Client.m_PriceTable.optJSONArray(channel);
        for (int i = 0; table != null && i < table.length(); i++) {
            JSONObject row = table.optJSONObject(i);
            // The LinkedHashMap keeps the order that keys() returned. Every value goes through
            // optString, so a number arrives as text: 100 becomes "100".
            Map<String, String> map = new LinkedHashMap<String, String>();
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, row.optString(key));
            }
            rows.add(map);
        }
        return rows;
    }

    /**
     * The active network's type, "wifi" or "mobile", or "unknow" when offline.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        if (info == null || !info.isConnected()) {
            return "unknow";
        }
        // Any transport other than Wi-Fi reports "mobile", Ethernet included.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * The SDK's language code: th, vn, id, zh, else en.
     */
    public static String getLanguage(Context context) {
        // Only the first locale in the user's list counts. Indonesian may be reported as the
        // legacy code "in", so both "in" and "id" map to "id", while Vietnamese "vi" becomes the
        // SDK's "vn".
        switch (context.getResources().getConfiguration().getLocales().get(0).getLanguage()) {
            case "th": return "th";
            case "vi": return "vn";
            case "id":
            case "in": return "id";
            case "zh": return "zh";
            default: return "en";
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * On the main thread the work runs at once, so the dialog appears before the call returns. On
     * any other thread the work is posted and runs later, in the order it was posted.
     */
    private static void onMainThread(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            new Handler(Looper.getMainLooper()).post(work);
        }
    }
}
