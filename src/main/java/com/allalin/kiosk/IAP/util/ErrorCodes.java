/*
 * Maps the numeric error codes that the back-end tasks report to texts for the user. KioskActivity
 * shows them in an alert after a failed inventory load or a failed receipt registration.
 */
package com.allalin.kiosk.IAP.util;

/**
 * Texts for the error codes the tasks set.
 */
public class ErrorCodes {

    public static String getMessage(int code) {
        switch (code) {
            case 1:
                return "Invalid device type";
            case 2:
                return "Invalid token";
            case 3:
                return "Invalid application key";
            case 4:
                return "Invalid device identifier (uuid)";
            case 5:
                return "Invalid OS version";
            case 7:
                return "The server returned an error";
            case 9:
                return "Could not reach the server";
            case 10:
                return "The publication could not be extracted";
            case 12:
                return "This device type is not supported";
            case 13:
                return "Unknown error";
            case 15:
                return "The server's reply could not be read";
            case 17:
                return "This app requires a publication-based app on the platform";
            // Codes with no text of their own, including the gaps such as 6, 8, 11, 14 and 16,
            // come out as "Error " plus the number, so 6 gives "Error 6".
            default:
                return "Error " + code;
        }
    }
}
