package com.allalin.kiosk;

import static com.allalin.InfraTests.network;
import static com.allalin.InfraTests.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalin.kiosk.dialogs.PublicationDetailDialog;
import android.os.Looper;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** MockWebServer on the settings' address answering by endpoint, and the kiosk's start. */
public abstract class KioskTestBase {
    /**
     * Started in startServer and shut down after each test, so each test gets a fresh server on
     * the same fixed port.
     */
    protected MockWebServer server;
    /** endpoint -> reply; "cover" answers 404 unless set. */
    protected final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    /** "endpoint?form" of every request, in order. */
    protected final List<String> posted = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Each test starts with the simulated network switched on.
        network(true);
        replies.put("cover", new MockResponse().setResponseCode(404));
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Keeps only the first path segment: "/purchase?x=1" becomes "purchase" and
                // "/api/1/x" becomes "api". The URL's query is dropped, so only the body is
                // recorded as the form.
                String path = r.getPath().substring(1).replaceAll("[?/].*", "");
                posted.add(path + "?" + r.getBody().readUtf8());
                MockResponse m = replies.get(path);
                // Endpoints without a set reply still get an empty JSON object, not an error.
                return m != null ? m : new MockResponse().setBody("{}");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 8765);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Lets tests write JSON with single quotes. Nothing is escaped, so values must not contain
     * quotes.
     */
    protected static String json(String s) {
        return s.replace('\'', '"');
    }

    /**
     * For example, issue("z", true, "", "publication", "3") gives {"id":"z","title":"Title
     * z",…,"free":true,"price":"","file_type":"publication","version":"3","file_size":2048}, with
     * free as an unquoted boolean.
     */
    protected static String issue(String id, boolean free, String price, String type, String version) {
        return json("{'id':'" + id + "','title':'Title " + id + "','tagline':'Tag " + id + "','description':'About " + id
                + "','free':" + free + ",'price':'" + price + "','file_type':'" + type + "','version':'" + version
                + "','file_size':2048}");
    }

    protected void content(String issues, String extra) {
        // issues is inserted between the brackets as it is, and extra is appended after the array
        // untouched, without json(). extra must therefore be real JSON that starts with a comma,
        // or be empty.
        replies.put("content", new MockResponse().setBody(json("{'store_title':'Allalin Store','issues':[") + issues + "]" + extra + "}"));
    }

    /** The form of the last request to the endpoint, or null. */
    protected Uri form(String endpoint) {
        Uri last = null;
        // Parses the recorded body as a query string behind a dummy "x:/?" URI. Later matches
        // overwrite earlier ones, so the last request wins, and the "?" in the prefix stops
        // "purchase" from matching "log-purchase".
        for (String p : posted) if (p.startsWith(endpoint + "?")) last = Uri.parse("x:/?" + p.substring(endpoint.length() + 1));
        return last;
    }

    protected int count(String endpoint) {
        int n = 0;
        // The same prefix rule applies, so count("purchase") does not count "log-purchase".
        for (String p : posted) if (p.startsWith(endpoint + "?")) n++;
        return n;
    }

    /** The side menu's rows. */
    protected static List<View> menuRows(KioskActivity a) {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.rvKioskMenu);
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Builds a fresh holder of view type 0 for each position instead of reading the
            // RecyclerView's laid-out children, so every row exists whether or not it was laid
            // out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    protected static String text(View row) {
        return ((TextView) row.findViewById(R.id.menuTextview)).getText().toString();
    }

    /** Clicks the side menu's row with that text. */
    protected static void menu(KioskActivity a, String item) {
        for (View row : menuRows(a)) {
            if (text(row).equals(item)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Taps the grid cell of that position (built by the kiosk's adapter) and returns the detail dialog. */
    protected static AlertDialog tapCell(KioskActivity a, int position) {
        // With a null convertView the adapter inflates a new cell; after the click and idle, the
        // return value is whatever PublicationDetailDialog's static field holds.
        KioskActivity.adapter.getView(position, null, (ViewGroup) a.findViewById(R.id.gvKiosk)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return PublicationDetailDialog.alertDialog;
    }

    /** Marks an issue as downloaded in that version. */
    protected static void downloaded(String id, String version) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "." + id + "/publication");
        dir.mkdirs();
        // An empty "<version>.version" file in the publication folder is the same marker that the
        // download tests wait for.
        new File(dir, version + ".version").createNewFile();
    }

    /** Starts the kiosk and waits until the inventory reached the grid. */
    protected KioskActivity startKiosk(int expectedCells) throws InterruptedException {
        // setup() runs the activity through create, start and resume. waitFor then blocks until
        // the side menu has rows and the grid holds exactly expectedCells items.
        KioskActivity a = Robolectric.buildActivity(KioskActivity.class).setup().get();
        RecyclerView menu = (RecyclerView) a.findViewById(R.id.rvKioskMenu);
        waitFor(() -> menu.getAdapter().getItemCount() > 0 && KioskActivity.adapter.getCount() == expectedCells);
        return a;
    }
}
