package com.lanrevan.data;

/**
 * The payment server's address, from the manifest's "lanrevan.server" meta-data (set by
 * Client.init). One server answers every language; each request names its language in "lan".
 */
public class ApiUrls {
    private static String server;

    public static void setServer(String url) {
        server = url;
    }

    /**
     * lang is ignored: every language gets the same address, which is null until init sets it.
     */
    public static String getUrl(String lang) {
        return server;
    }
}
