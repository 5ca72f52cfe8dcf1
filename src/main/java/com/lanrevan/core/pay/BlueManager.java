/*
 * Keeps one process-wide payment callback and turns each payment outcome into a BlueMessage, which
 * it delivers to that callback on the main thread. Pay calls set the callback first. notifyResult
 * then reads whichever callback is current when it is called, so starting a new payment redirects
 * late results of earlier ones to the new callback.
 */
package com.lanrevan.core.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanrevan.data.Billing;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.IPayCallback;
import com.lanrevan.support.Logger;

/**
 * Holds the current payment's callback and delivers each result to it.
 */
public class BlueManager {
    /**
     * One callback is shared by every payment; setPayCallback overwrites it, and this class never
     * clears it.
     */
    private static IPayCallback payCallback;

    public static final ExecuteCallback mExecuteCallback = new ExecuteCallback();

    public static IPayCallback getPayCallback() {
        return payCallback;
    }

    public static void setPayCallback(IPayCallback callback) {
        payCallback = callback;
    }

    public static class ExecuteCallback {
        /**
         * Builds the result's BlueMessage from billing now and hands it to the current callback on
         * the main thread; showDialog 1 then shows its text over billing's activity.
         */
        public void notifyResult(int payType, int code, int showDialog, Billing billing) {
            Logger.info("pay type " + payType + ", transaction " + billing.transactionId + ": " + code);
            final BlueMessage message = new BlueMessage(code, billing.desc, billing.offlinePaymentCode,
                    billing.cpPayType, billing.price, billing.propsName, billing.transactionId);
            // The callback is captured on the caller's thread, so the result goes to the callback
            // that is current at this call, not at delivery.
            final IPayCallback callback = payCallback;
            final Context context = showDialog == 1 ? billing.context : null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFinished(message);
                    }
                    // The dialog appears only over an Activity that is not finishing; an
                    // application context, or a null one when showDialog is not 1, skips it.
                    if (context instanceof Activity && !((Activity) context).isFinishing()) {
                        new AlertDialog.Builder(context).setMessage(message.getDesc())
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                }
            });
        }
    }
}
