package com.allalin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers of the infra tests. */
public class InfraTests {

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The value of one field of a form-encoded body. */
    public static String field(String body, String name) throws Exception {
        for (String pair : body.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return null;
    }
}
