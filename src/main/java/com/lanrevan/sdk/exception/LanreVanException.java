package com.lanrevan.sdk.exception;

/**
 * A request to the payment server that did not get an answer.
 */
public class LanreVanException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The cause is kept, so the underlying IOException stays reachable.
     */
    public LanreVanException(String message, Throwable cause) {
        super(message, cause);
    }
}
