package com.lanrevan.interfaceClass;

/**
 * Receives the outcome of Client.init on the main thread; result "200" is success.
 */
public interface BlueInitCallback {
    /**
     * msg is the server's desc, or the exception's message when the request failed and result is
     * "500".
     */
    void initComplete(String result, String msg);
}
