/*
 * The start: what a game does with the plug-in, run under Robolectric (the Android host here) with
 * the payment server stand-in. README's start command runs it.
 */

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.obdaren.lib.lanrevan.LanreVanPlugin;
import com.obdaren.nativeutil.BaseEntryActivity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLDecoder;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;

import paymentserver.PaymentServer;

/**
 * Runs under RobolectricTestRunner, so the Android classes used below run on the JVM with
 * Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The server is started before the game so the plug-in's requests have somewhere to go,
        // and the finally block stops it even when a wait throws.
        PaymentServer server = new PaymentServer(18765);
        server.start();
        try {
            // setup() takes the activity through create, start and resume, so the game is on
            // screen before the plug-in starts.
            BaseEntryActivity game = Robolectric.buildActivity(BaseEntryActivity.class).setup().get();

            LanreVanPlugin.init();
            // Runs whatever is queued on the main looper, so work that init posted has happened
            // before the requested permissions are read.
            shadowOf(Looper.getMainLooper()).idle();
            // The phone asks its user, who allows it.
            ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
            shadowOf(game.getApplication()).grantPermissions(request.requestedPermissions);
            // Holds one PERMISSION_GRANTED per requested permission, because the results array
            // must be as long as the permissions array.
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            // The count is cumulative: init's event makes 1, and the payment below waits for a
            // total of 2.
            awaitEvents(1);

            LanreVanPlugin.payByOffline("user-1", "customer-1", "THB", "10000", "100 gems",
                    "PUBLISHER_OFFLINE_ATM", false);
            awaitEvents(2);

            System.out.println("Events that reached the engine:");
            for (String script : Cocos2dxJavascriptJavaBridge.scripts) {
                // Each script is URL-decoded as UTF-8 before printing.
                System.out.println("  " + URLDecoder.decode(script, StandardCharsets.UTF_8));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Polls at most 200 times, 50 ms apart, which is about 10 s. Each pass idles the main looper
     * so that posted callbacks can add their scripts. If fewer than count scripts arrive, it
     * throws with the scripts seen so far.
     */
    private static void awaitEvents(int count) throws InterruptedException {
        for (int i = 0; i < 200 && Cocos2dxJavascriptJavaBridge.scripts.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (Cocos2dxJavascriptJavaBridge.scripts.size() < count) {
            throw new IllegalStateException("the engine got " + Cocos2dxJavascriptJavaBridge.scripts);
        }
    }
}
