/*
 * Maps a byte index to a fixed English text shown to users. An index without a case, such as 51,
 * anything below 9, or anything from 10 to 36, yields an empty string.
 */
package com.lanrevan.data;

/**
 * The SDK's texts by index.
 */
public class MessageTable {
    public static String getMessage(byte index) {
        switch (index) {
            // LanreVan.ask uses this text as the desc of every failed server request.
            case 9: return "The payment server did not answer in time. Please try again.";
            case 37: return "Submit";
            case 38: return "Card number";
            case 39: return "Serial number";
            case 40: return "Enter the card number";
            case 41: return "Enter the serial number";
            case 42: return "Payment method";
            case 43: return "Please enter the card number";
            case 44: return "Please enter the serial number";
            case 45: return "Tap Submit to pay by SMS. The operator charges your phone bill.";
            case 46: return "Tap Submit to pay in the LINE wallet.";
            case 47: return "Tap Submit to pay on the Vietnamese bank's page.";
            case 48: return "Tap Submit to get a code to pay at an ATM.";
            case 49: return "Tap Submit to get a code to pay over the counter.";
            case 50: return "Tap Submit to pay on the Indonesian bank's page.";
            case 52: return "No BlueCoins card? Get one in the wallet.";
            case 53: return "Exchange rate";
            // The method returns "" rather than null for an unlisted index, so callers can use the
            // result without a null check.
            default: return "";
        }
    }
}
