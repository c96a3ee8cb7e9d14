/*
 * Declares a single string constant that names the C2D message permission, so code can refer to
 * it.
 */
package com.allalin.kiosk;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.example.newsstand.permission.C2D_MESSAGE";
    }
}
