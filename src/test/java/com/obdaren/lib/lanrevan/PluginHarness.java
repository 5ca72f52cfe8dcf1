package com.obdaren.lib.lanrevan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;

import com.lanrevan.pay.LanreVan;
import com.obdaren.nativeutil.BaseEntryActivity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import paymentserver.PaymentServer;

/**
 * What the tests share: the server stand-in on the manifest's port, the game's activity, the
 * events that reached the engine, and a clean plug-in state (its fields, like the default
 * SmsManager, are static and outlive a test under Robolectric).
 */
public class PluginHarness {
    public static final String[] SMS_PERMISSIONS = {Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE};

    public final PaymentServer server;
    public final BaseEntryActivity game;

    public PluginHarness(boolean startServer) throws Exception {
        // Plug-in state is static and outlives a test under Robolectric, so every harness resets
        // it before building the activity.
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        LanreVanPlugin.uninit();
        setStatic("isInitCalled", false);
        setStatic("canDoInit", true);
        LanreVan.setLandscape(false);
        LanreVan.setShowCardLoading(false);
        LanreVan.getInstance().setCheckNum((byte) 0);
        // The shadow of the default SmsManager is shared too, so a message sent by an earlier test
        // would still show.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // Built even when not started, so requests() and close() still work; stop() on a server
        // that never started does nothing.
        server = new PaymentServer(18765);
        if (startServer) {
            server.start();
        }
        game = Robolectric.buildActivity(BaseEntryActivity.class).setup().get();
    }

    public void close() {
        server.stop();
    }

    /** The forms that the server got for that operation, in order. */
    public List<Map<String, String>> requests(String op) {
        // Forms without "fwflag" never match, since op.equals takes the null.
        return server.requests.stream().filter(form -> op.equals(form.get("fwflag"))).collect(Collectors.toList());
    }

    public void grant(String... permissions) {
        shadowOf(game.getApplication()).grantPermissions(permissions);
    }

    /** Answers the system's permission prompt as the user would; returns what was asked for. */
    public List<String> answerPermissionPrompt(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granted before the callback so a permission check inside it sees the grant.
        if (allow) {
            grant(request.requestedPermissions);
        }
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return Arrays.asList(request.requestedPermissions);
    }

    /** Plug-in init with the phone state permission already granted; waits for its success. */
    public void init() {
        grant(Manifest.permission.READ_PHONE_STATE);
        LanreVanPlugin.init();
        await(() -> LanreVanPlugin.isInitialized());
    }

    /** The data of each event of that name that reached the engine, in order. */
    public static List<JSONObject> events(String name) {
        List<JSONObject> events = new ArrayList<JSONObject>();
        // The closing quote is part of the prefix, so "pay" does not match "payDone".
        String prefix = "cc.eventManager.dispatchCustomEvent(\"" + name + "\", JSON.parse(decodeURIComponent(\"";
        for (String script : Cocos2dxJavascriptJavaBridge.scripts) {
            if (script.startsWith(prefix)) {
                // Drops the 5-character tail `")));`, leaving only the encoded JSON.
                String data = script.substring(prefix.length(), script.length() - "\")));".length());
                try {
                    events.add(new JSONObject(URLDecoder.decode(data, StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    // The script is the message, so a failed test shows what reached the engine.
                    throw new AssertionError(script, e);
                }
            }
        }
        return events;
    }

    /** Waits for that many events of that name and returns the last. */
    public static JSONObject awaitEvent(String name, int count) {
        // Count is 1-based; 0 makes get(-1) throw. The list only grows, so the second read holds
        // at least count.
        await(() -> events(name).size() >= count);
        return events(name).get(count - 1);
    }

    /** Runs the main looper until the condition holds (10 s at most), while worker threads work. */
    public static void await(BooleanSupplier condition) {
        // 500 steps of at least 20 ms each gives about 10 s. A condition that already holds
        // returns without stepping.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets worker threads finish a round trip with the server and runs what they posted. */
    public static void settle() {
        // Fixed 25 × 20 ms = 500 ms with no condition, for waits that have no event to watch.
        for (int i = 0; i < 25; i++) {
            step();
        }
    }

    private static void step() {
        // Runs tasks posted to the main looper; the sleep gives worker threads time to post more.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(String name, boolean value) throws Exception {
        // Throws NoSuchFieldException if the field is renamed; null instance because the field is
        // static.
        Field field = LanreVanPlugin.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(null, value);
    }
}
