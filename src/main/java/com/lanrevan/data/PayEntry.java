/*
 * A Serializable bundle of what a pay screen needs. LanreVan puts it into the screen's Intent as
 * the "entry" extra, and the screen reads it back through the getters. The fields are public and
 * mutable so LanreVan can fill them directly; smsId is set only for the pay-UI screen.
 */
package com.lanrevan.data;

import java.io.Serializable;

/**
 * What a payment screen is opened with: the product, its price and who pays.
 */
public class PayEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    public String customId;
    public String currency;
    public String price;
    public String propsName;
    public String scheme;
    public String transactionId;
    public String publisher;
    public String msisdn;
    public int smsId;

    public String getCustomId() {
        return customId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrice() {
        return price;
    }

    public String getPropsName() {
        return propsName;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public int getSmsId() {
        return smsId;
    }
}
