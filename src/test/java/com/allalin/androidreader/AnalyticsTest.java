/*
 * Checks that analytics events recorded while reading a PDF page are stored, sent to a local mock
 * server when reading stops, and marked by status. A 200 reply sets both rows to 1, a 500 reply
 * leaves them at 0, and a later successful send sets them to 1. statuses reads the status column
 * straight from the analytics database so that each step can be seen.
 */
package com.allalin.androidreader;

import static com.allalin.InfraTests.field;
import static com.allalin.InfraTests.waitFor;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.allalin.kiosk.database.TMDatabaseHelper;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // A fixed loopback address and port, because the analytics request the test takes must
        // arrive here.
        server.start(InetAddress.getByName("127.0.0.1"), 8765);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Joins the status digits of all rows in row order: one view that has been sent gives "1", and
     * an empty table gives "".
     */
    private static String statuses(String table) {
        Cursor c = new TMDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT status FROM " + table, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getInt(0));
        c.close();
        return s.toString();
    }

    /** Reads a PDF page in one session; closing it sends the events to a server answering code. */
    private RecordedRequest readPdfPage(int code) throws Exception {
        // Queued before any event exists, so the first send receives this reply.
        server.enqueue(new MockResponse().setResponseCode(code).setBody("{}"));
        Analytics.onPdfStart("issue-1");
        Analytics.trackPdfPageView("issue-1", 3, true, "Demo");
        // Before onPdfStop, both rows exist and are still unsent.
        assertEquals("0", statuses("TMAnalyticsView"));
        assertEquals("0", statuses("TMAnalyticsSession"));
        Analytics.onPdfStop("issue-1");
        // Waits at most 5 s; if nothing was sent the request is null, and the later reads fail.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // The request arriving does not mean its reply has been handled, so the test waits until
        // no view row is at 2 (being sent).
        waitFor(() -> !statuses("TMAnalyticsView").contains("2"));
        return request;
    }

    @Test
    public void aPageViewAndASessionAreSentAndMarkedSent() throws Exception {
        RecordedRequest request = readPdfPage(200);
        assertEquals("/analytics?app_key=ALLALINDEMOKEY01", request.getPath());
        // The form-encoded request carries the JSON payload in its "body" field.
        JSONObject body = new JSONObject(field(request.getBody().readUtf8(), "body"));
        JSONObject view = body.getJSONArray("views").getJSONObject(0);
        assertEquals(3, view.getInt("page"));
        assertEquals("Demo", view.getString("name"));
        JSONObject session = body.getJSONArray("sessions").getJSONObject(0);
        assertEquals("issue-1", session.getString("issueId"));
        // The view and the session share one session id, which links the page view to its reading
        // session.
        assertEquals(view.getString("sessionId"), session.getString("sessionId"));
        assertEquals("1", statuses("TMAnalyticsView"));
        assertEquals("1", statuses("TMAnalyticsSession"));
    }

    @Test
    public void aFailedSendLeavesThemUnsentUntilTheNextSend() throws Exception {
        readPdfPage(500);
        assertEquals("0", statuses("TMAnalyticsView"));
        assertEquals("0", statuses("TMAnalyticsSession"));

        // A default 200 reply for the retry; initialising analytics again sends the rows still at
        // 0.
        server.enqueue(new MockResponse().setBody("{}"));
        Analytics.initAnalytics(RuntimeEnvironment.getApplication());
        waitFor(() -> statuses("TMAnalyticsView").equals("1") && statuses("TMAnalyticsSession").equals("1"));
    }
}
