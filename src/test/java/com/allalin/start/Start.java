/*
 * Runs the app's start-up under Robolectric and prints the screen it settles on. launch() builds
 * LandingActivity from a launcher intent and follows each activity it starts. show() then idles
 * the main looper until an expected string appears in dump()'s text of the visible view tree, or
 * until time runs out, and prints that text. kiosk() serves the catalog folder through Backend for
 * the run, while magazine() packs the sample publication into an expansion file in the OBB
 * directory instead. StartTest reuses launch().
 */
package com.allalin.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalin.androidreader.LandingActivity;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a program in Robolectric from LandingActivity's launcher intent and prints what its screen shows
 * (README: mvn -q test -Dtest=Start#kiosk, -Dtest=Start#magazine). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void kiosk() throws Exception {
        Backend backend = new Backend(new File("stubs/backend/catalog")).start(8765);
        try {
            show(launch(), 15000, "tvPubName");
        } finally {
            // Stopped in finally so that the server's sockets and threads are released even when
            // show() throws.
            backend.stop();
        }
    }

    @Test
    public void magazine() throws Exception {
        ShadowEnvironment.addExternalDir("storage");
        File obb = RuntimeEnvironment.getApplication().getObbDir();
        obb.mkdirs();
        // Without the root folder, the publication folder's contents sit at the top of the zip and
        // not under a publication/ entry.
        ZipParameters flat = new ZipParameters();
        flat.setIncludeRootFolder(false);
        new ZipFile(new File(obb, "main.1.com.allalin.kiosk.obb"))
                .addFolder(new File("stubs/backend/catalog/sample-publication/publication"), flat);
        // With nothing to wait for, show() uses the full 15 seconds and then one more second
        // before it prints.
        show(launch(), 15000, null);
    }

    /** Starts the launcher and follows the activities it starts until one stays. */
    static Activity launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.allalin.kiosk", LandingActivity.class.getName());
        Activity current = Robolectric.buildActivity(LandingActivity.class, launcher).setup().get();
        // Each round idles the main looper and builds the class named by the next intent the
        // current activity started. When nothing new was started and the current activity is not
        // finishing, that activity is the result. After 20 seconds the last activity built is
        // returned as it is.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current = Robolectric.buildActivity(c, next).setup().get();
            } else if (!current.isFinishing()) {
                return current;
            }
            Thread.sleep(50);
        }
        return current;
    }

    static void show(Activity activity, long wait, String until) throws Exception {
        // Polls every 50 ms. until is matched against the whole dump, so an id such as tvPubName
        // matches through its #id text as well as through shown text.
        for (long end = System.currentTimeMillis() + wait; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (until != null && dump(activity.getWindow().getDecorView(), 0, new StringBuilder()).contains(until)) break;
        }
        // Without an until the loop used the full wait, and one more second lets late posted work
        // run before the final idle.
        Thread.sleep(until == null ? 1000 : 0);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        System.out.println(dump(activity.getWindow().getDecorView(), 0, new StringBuilder()));
    }

    static String dump(View v, int depth, StringBuilder out) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return out.toString();
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        // A line is written for any view with an id or text and for every leaf. Bare containers
        // are left out, but their children still get one more level of indent. The indent is depth
        // NUL characters, each replaced by two spaces, so depth 3 gives six spaces; a line reads
        // like TextView #tvPubName "Title a1" 320x48.
        if (!id.isEmpty() || !text.isEmpty() || !(v instanceof ViewGroup)) {
            out.append(new String(new char[depth]).replace("\0", "  ")).append(v.getClass().getSimpleName())
                    .append(id.isEmpty() ? "" : " #" + id).append(text.isEmpty() ? "" : " \"" + text + "\"")
                    .append(" ").append(v.getWidth()).append("x").append(v.getHeight()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, out);
        }
        // Returns everything appended to the shared builder so far, so only the outermost call
        // returns the full dump.
        return out.toString();
    }
}
