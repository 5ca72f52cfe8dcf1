package com.lanrevan.pay;

import android.content.Context;

import com.lanrevan.data.ApiUrls;
import com.lanrevan.helper.BlueUtils;
import com.lanrevan.sdk.exception.LanreVanException;
import com.lanrevan.sdk.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ClientHelper {
    /**
     * A new transaction id, unique on every call.
     */
    public static String generateTid() {
        // 32 hex characters: a random UUID without its four dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * One form POST to the payment server: names and values in turn, plus the SDK's language;
     * returns the server's JSON answer.
     */
    static JSONObject post(Context context, String... namesAndValues) throws LanreVanException, JSONException {
        // lan always comes first; a name repeated in namesAndValues is sent twice.
        String lang = BlueUtils.getLanguage(context);
        StringBuilder form = new StringBuilder("lan=" + lang);
        // namesAndValues must have even length; with an odd length the last name has no value and
        // the array index throws.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append('&').append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), StandardCharsets.UTF_8));
        }
        return new JSONObject(HttpClient.request(context, ApiUrls.getUrl(lang), form.toString(), null).getBody());
    }
}
