/*
 * Mutable holder for one payment. Context, currency and transaction id are fixed at construction,
 * while price, desc, publisher, item name and offline payment code are filled in as the payment
 * goes on and are then copied into a BlueMessage.
 */
package com.lanrevan.data;

import android.content.Context;

/**
 * One payment's details, from which BlueManager builds the BlueMessage of its result.
 */
public class Billing {
    public final Context context;
    public final String currency;
    public final String transactionId;
    public int price;
    public String desc;
    public String cpPayType;
    public String propsName;
    public String offlinePaymentCode;

    public Billing(Context context, String currency, int price, String transactionId) {
        this.context = context;
        this.currency = currency;
        this.price = price;
        this.transactionId = transactionId;
    }

    public void setCPPayType(String publisher) {
        cpPayType = publisher;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
