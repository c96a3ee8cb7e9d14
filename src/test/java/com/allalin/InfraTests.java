/*
 * Shared helpers for the Robolectric tests: polling the main looper until a condition holds,
 * reading form fields from recorded request bodies, finding views by type, making one-colour PNGs,
 * opening the reader and sampling its first page, and setting the connectivity state. The helpers
 * keep no state of their own, but resetPicasso and network change static or system-service state
 * that lasts for the rest of the test.
 */
package com.allalin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.core.PageImageView;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Helpers shared by the tests. */
public class InfraTests {

    /** Runs the main looper, moving the clock, until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time rather than looper time, so background threads get
        // real time to finish.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the paused main looper by 10 ms of simulated time and runs the
            // tasks due by then; the real sleep gives worker threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // A final idle runs anything already posted, so callbacks queued next to the condition
        // have run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value of one field of a form-encoded body. */
    public static String field(String body, String name) throws Exception {
        // Matches the name followed by "=", so "body" does not match a field "bodyx". The first
        // match wins and a missing field gives null; for example, "a=1&body=%7B%7D" with "body"
        // gives "{}".
        for (String pair : body.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return null;
    }

    /** The first view of that type in the tree, depth first. */
    public static <T> T find(View view, Class<T> type) {
        // Pre-order search: the view itself is checked before its children, so a matching root is
        // returned at once.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** An 8 x 8 PNG of one colour. */
    public static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // Every pixel gets the same colour, so any pixel read back identifies the image.
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Opens the reader as started and returns the colour of its first page's image. */
    public static int firstPageColour(Intent intent) throws Exception {
        TwixlReaderAndroidActivity reader = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent).setup().get();
        PageImageView first = (PageImageView) reader.getInteractiveContainer().getChildAt(0);
        waitFor(first::isImageLoaded);
        // Masking with 0xFFFFFF drops the alpha byte, so an opaque 0xFF3366FF reads as 0x3366FF,
        // the value that was given to png.
        return ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF;
    }

    /** Picasso's singleton outlives the test's Application: each test builds its own. */
    public static void resetPicasso() throws Exception {
        // With the static field cleared, the next use of Picasso builds a new instance on the
        // current Application instead of reusing one tied to an earlier test.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    /** Mobile and Wi-Fi, connected or not, named as the platform names them (Robolectric's carry no type name). */
    public static void network(boolean connected) {
        Context c = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE));
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Both networks get the same state; the numeric arguments are the type, a subtype of 0
            // and availability set to true.
            NetworkInfo ni = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                    type, 0, true, connected ? State.CONNECTED : State.DISCONNECTED);
            ReflectionHelpers.setField(ni, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            cm.setNetworkInfo(type, ni);
        }
    }
}
