/*
 * Tests the in-app info page's link handling and the report-a-problem form. The first test serves
 * one JSON inventory to every request and starts a kiosk, which the category link then acts on. It
 * then opens MoreInfoActivity and passes URLs straight to its WebViewClient, reading the intents
 * each one starts. The report tests fill the form by its children's positions and read the latest
 * dialog. The sending test runs MockWebServer as an HTTPS server on port 443 with the build's
 * trust-store key and checks the posted fields. The class does not extend KioskTestBase, so it
 * starts its own server.
 */
package com.allalin.kiosk;

import static com.allalin.InfraTests.field;
import static com.allalin.InfraTests.network;
import static com.allalin.InfraTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class MoreInfoAndReportTest {

    /**
     * A new server for each test instance, shut down after each test.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Intents started by any activity are queued on the application, so this returns the next one
     * or null when none is left.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static CharSequence lastDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void eachUrlRuleOfTheMoreInfoPageActs() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request, both the kiosk's inventory and info.html, gets the same body; it
                // lists the "News" category that the tp-category link selects.
                return new MockResponse().setBody("{\"issues\":[],\"categories\":[\"News\"],\"store_title\":\"Store\"}");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 8765);
        // A kiosk must exist before the info page, because the category link changes the kiosk's
        // selected category and triggers a new request.
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        Intent start = new Intent(kiosk, MoreInfoActivity.class).putExtra("title", "Info").putExtra("url", "http://127.0.0.1:8765/info.html");
        MoreInfoActivity info = Robolectric.buildActivity(MoreInfoActivity.class, start).setup().get();
        TMWebview wv = info.findViewById(R.id.wvPageOverlay);
        assertTrue(wv.getSettings().getJavaScriptEnabled());
        assertEquals("http://127.0.0.1:8765/info.html", shadowOf(wv).getLastLoadedUrl());
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Drains the intents already queued from startup, so each next() below returns only the
        // intent that its own link started.
        while (next() != null) { }

        // each link is handled here, and the WebView does not load it as well
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://127.0.0.1:8765/x?tp-open-in-device-browser=1"));
        Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8765/x?tp-open-in-device-browser=1", browser.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(wv, "tel:0123456"));
        Intent call = next();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0123456", call.getDataString());

        // The rating link shows a dialog, and its positive button opens the store page for this
        // package.
        client.shouldOverrideUrlLoading(wv, "tp-appstore-rating://rate");
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + info.getPackageName(), next().getDataString());

        // An ordinary link is loaded in the same WebView; its return value is not checked.
        client.shouldOverrideUrlLoading(wv, "http://127.0.0.1:8765/other.html");
        assertEquals("http://127.0.0.1:8765/other.html", shadowOf(wv).getLastLoadedUrl());

        // The request count is taken before the category link, so the wait below passes only on a
        // request made after the category changed.
        int requests = server.getRequestCount();
        client.shouldOverrideUrlLoading(wv, "tp-category://News");
        assertEquals("News", KioskUtil.getSelectedCategory(kiosk));
        assertTrue(info.isFinishing());
        waitFor(() -> server.getRequestCount() > requests);

        // A second activity, because the first one is already finishing. tp-close is handled even
        // with a null WebView.
        MoreInfoActivity closing = Robolectric.buildActivity(MoreInfoActivity.class, start).setup().get();
        shadowOf((TMWebview) closing.findViewById(R.id.wvPageOverlay)).getWebViewClient()
                .shouldOverrideUrlLoading(null, "tp-close://");
        assertTrue(closing.isFinishing());
    }

    /**
     * The form is read by child position: 1 is the email field, 3 the description and 5 the send
     * button, so any change to the form's layout order breaks these helpers.
     */
    private static ReportAProblemActivity report(String email, String text) {
        ReportAProblemActivity activity = Robolectric.buildActivity(ReportAProblemActivity.class,
                new Intent().putExtra("invSupportEmail", "support@allalin.example")).setup().get();
        ScrollView scroller = (ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout form = (LinearLayout) scroller.getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(email);
        ((EditText) form.getChildAt(3)).setText(text);
        form.getChildAt(5).performClick();
        return activity;
    }

    @Test
    public void theReportRefusesWhatItCannotSend() {
        Context c = RuntimeEnvironment.getApplication();
        network(true);
        // Each call builds a new activity, and the checks run in order: empty address, bad
        // address, empty description, then no network with valid input.
        report("", "text");
        assertEquals(c.getString(R.string.report_a_problem_error_email_address_empty), lastDialogMessage());
        report("not-an-address", "text");
        assertEquals(c.getString(R.string.report_a_problem_error_email_address_invalid), lastDialogMessage());
        report("reader@allalin.example", "");
        assertEquals(c.getString(R.string.report_a_problem_error_description_empty), lastDialogMessage());
        network(false);
        report("reader@allalin.example", "text");
        assertEquals(c.getString(R.string.error_no_network_connection), lastDialogMessage());
    }

    @Test
    public void aReportGoesToTheLocalReportServerWithTheLog() throws Exception {
        // the report host resolves to 127.0.0.1 (jdk.net.hosts.file) and trusts the build's key (surefire)
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The trust store that the JVM uses to trust servers also holds the key this server
        // presents, so the same file and password feed the key manager.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source leave the defaults in place; only the server's own
        // key is set here.
        tls.init(kmf.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("{\"success\":true}"));
        // Port 443 is the default HTTPS port, so the app's report URL reaches it without naming a
        // port.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        // Writes a line to the app log so the report's log field can be checked for it.
        TMLog.i(getClass(), "a line the report carries");
        network(true);

        ReportAProblemActivity activity = report("reader@allalin.example", "The cover is missing");
        // Waits up to 10 seconds for the report request.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/1/report-a-problem", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(field(body, "log").contains("a line the report carries"));
        assertEquals("The cover is missing", field(body, "report_text"));
        assertEquals("support@allalin.example", field(body, "support_email"));
        // The thanks dialog appears after the server's success reply, so its title is polled and
        // not checked right away.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.report_a_problem_thanks)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }
}
