package com.lanrevan.data;

/**
 * A transaction record that the server has not yet been told of (see TransRecordStore).
 */
public class PendingRecord {
    public String transactionId;
    public String desc;
    public String productId;
    public String promotionId;
    public String imsi;
    public String imei;
    public String timestamp;
    public String sdkVersion;
    public String payType;
    public String uploadFlag;
    /**
     * Read from the table's integer column; the upload sends it as its decimal text.
     */
    public int romVersion;
}
