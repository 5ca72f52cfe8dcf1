/*
 * The result of one payment, built by BlueManager from a Billing and passed to
 * IPayCallback.onFinished. In the shown code, code is 200 for a confirmed SMS payment, 201 for one
 * still pending or waiting on the user, 500 on failure, or the server's own code.
 * offlinePaymentCode is non-null only when the server's answer carried a paymentCode, and
 * publisher holds Billing.cpPayType.
 */
package com.lanrevan.pay;

/**
 * The result of one payment, as its callback receives it.
 */
public class BlueMessage {
    private final int code;
    private final String desc;
    private final String offlinePaymentCode;
    private final String publisher;
    private final int price;
    private final String propsName;
    private final String transactionId;

    public BlueMessage(int code, String desc, String offlinePaymentCode, String publisher, int price,
                       String propsName, String transactionId) {
        this.code = code;
        this.desc = desc;
        this.offlinePaymentCode = offlinePaymentCode;
        this.publisher = publisher;
        this.price = price;
        this.propsName = propsName;
        this.transactionId = transactionId;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getOfflinePaymentCode() {
        return offlinePaymentCode;
    }

    public String getPublisher() {
        return publisher;
    }

    public int getPrice() {
        return price;
    }

    public String getPropsName() {
        return propsName;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
