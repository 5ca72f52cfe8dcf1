package com.lanrevan.pay;

import java.io.Serializable;

/**
 * A payment's callback: onFinished gets each result on the main thread; onPrepared gives a new
 * transaction id before a payment starts.
 */
public abstract class IPayCallback implements Serializable {
    /**
     * Subclasses must keep their own fields serializable too.
     */
    private static final long serialVersionUID = 1L;

    public abstract void onFinished(BlueMessage message);

    public abstract String onPrepared();
}
