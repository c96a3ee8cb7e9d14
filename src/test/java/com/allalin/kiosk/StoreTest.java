/*
 * Robolectric tests of the store screen, driven by replies keyed by endpoint name on the test
 * base's mock server. content() supplies the inventory and store fields, startKiosk() opens the
 * activity, and the assertions read the static KioskActivity.adapter, the menu rows and the alert
 * dialogs. The tests cover cover loading, inventory error messages, category selection and the
 * detail dialog's positive button. Replies are handled off the test thread, so state that appears
 * later is polled with waitFor instead of being asserted at once.
 */
package com.allalin.kiosk;

import static com.allalin.InfraTests.png;
import static com.allalin.InfraTests.resetPicasso;
import static com.allalin.InfraTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.squareup.okhttp.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

/** Store grid, issue detail, menu and categories. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends KioskTestBase {

    /**
     * Store fields appended to the inventory by content(): two categories, the downloaded-category
     * title, a support e-mail, a privacy button and one subscription duration. The first test
     * expects the menu to list the two categories and then the downloaded title, in this order,
     * with Privacy among the fixed entries.
     */
    private static final String STORE = json(",'categories':['News','Sports'],'categories_downloaded_title':'Downloaded',"
            + "'support_email':'help@allalin.example','privacy_policy_button_title':'Privacy','privacy_policy_url':'http://127.0.0.1:8765/privacy',"
            + "'durations':[{'id':'sub.month','name':'Month','description':'One month','price':'4.99','duration':1}]");

    /**
     * Throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if the cell has no such child.
     */
    private static String cellText(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsGridTitleMenuAndCovers() throws Exception {
        // Every cover request gets the three bytes "PNG", and the length check below uses that
        // size to show that the served body was stored.
        replies.put("cover", new MockResponse().setBody("PNG"));
        // String.replace inserts a version_metadata of c7 into a1's JSON, and the wait below looks
        // for a c7.version file next to the stored cover.
        content(issue("a1", true, "", "pdf", "1").replace("}", ",\"version_metadata\":\"c7\"}") + ","
                + issue("a2", false, "1.99", "publication", "1"), STORE);
        KioskActivity a = startKiosk(2);

        assertEquals("Allalin Store", a.getTitle().toString());
        assertEquals("help@allalin.example", ReaderApplication.supportEmail);
        ViewGroup grid = (ViewGroup) a.findViewById(R.id.gvKiosk);
        // With null as convertView the adapter builds fresh cells: position 0 is the free a1 and
        // position 1 is the paid a2.
        View free = KioskActivity.adapter.getView(0, null, grid), paid = KioskActivity.adapter.getView(1, null, grid);
        assertEquals("Title a1", cellText(free, R.id.tvPubName));
        assertEquals("Tag a1", cellText(free, R.id.tvPubDateAndStatus));
        // The download icon shows for the free issue and is gone for the paid one, whose status
        // line ends instead with a bullet and the price.
        assertEquals(View.VISIBLE, free.findViewById(R.id.gridCellDownloadIcon).getVisibility());
        assertEquals("Tag a2 \u2022 1.99", cellText(paid, R.id.tvPubDateAndStatus));
        assertEquals(View.GONE, paid.findViewById(R.id.gridCellDownloadIcon).getVisibility());

        List<String> items = new ArrayList<>();
        for (View row : menuRows(a)) items.add(text(row));
        assertEquals(Arrays.asList("News", "Sports", "Downloaded", "Subscriptions", "Sign in", "Privacy", "Report a problem", "Debug"), items);
        File thumbs = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".a1/thumbnails");
        // The version marker is awaited first, and the length check then expects cover.png to be
        // complete once the marker exists.
        waitFor(() -> new File(thumbs, "c7.version").exists());
        assertTrue(new File(thumbs, "cover.png").length() == 3);

        // a cell reused for another issue before its cover arrived keeps showing that issue's cover
        resetPicasso();
        // Puts the 0x0000FF image in place as a1's stored cover, so a1's cell can be drawn without
        // asking the server.
        Files.write(new File(thumbs, "cover.png").toPath(), png(0x0000FF));
        byte[] red = png(0xFF0000);
        // a2's cover is the red image, held back 300 ms so that its download is still running when
        // the cell is rebound.
        replies.put("cover", new MockResponse().setBody(new Buffer().write(red)).setBodyDelay(300, TimeUnit.MILLISECONDS));
        // One cell view is bound to a2 at position 1 and then reused as convertView for a1 at
        // position 0 while a2's cover is still on its way.
        View cell = KioskActivity.adapter.getView(1, null, grid);
        KioskActivity.adapter.getView(0, cell, grid);
        File late = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".a2/thumbnails/cover.png");
        // Waits until a2's red cover is on disk, then waits one more second so that any late
        // delivery could reach the view.
        waitFor(() -> late.length() == red.length);
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        ImageView poster = cell.findViewById(R.id.ivGridCell);
        // Masking with 0xFFFFFF drops the alpha byte, so only the colour is compared. 0x0000FF
        // means a1's cover stayed and a2's late red cover was not drawn into the reused cell.
        assertEquals(0x0000FF, ((BitmapDrawable) poster.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF);
    }

    @Test
    public void failedInventoryShowsItsErrorCode() throws Exception {
        // An error field in a 200 reply is expected as message 3, with the server's text appended
        // in parentheses.
        replies.put("content", new MockResponse().setBody(json("{'error':'unknown app_key'}")));
        KioskActivity a = startWithError();
        assertEquals(ErrorCodes.getMessage(3) + " (unknown app_key)", latestMessage());

        // Each takeoff() loads the inventory again, and the dialog text changes only after the
        // reply arrives, hence waitFor. A 500 status maps to message 7 and a body that is not JSON
        // maps to message 15.
        replies.put("content", new MockResponse().setResponseCode(500).setBody("{}"));
        a.takeoff();
        waitFor(() -> latestMessage().equals(ErrorCodes.getMessage(7)));
        replies.put("content", new MockResponse().setBody("<html>"));
        a.takeoff();
        waitFor(() -> latestMessage().equals(ErrorCodes.getMessage(15)));
        // After three failed loads the grid holds no issues.
        assertEquals(0, KioskActivity.adapter.getCount());
    }

    @Test
    public void categoryIsSentAndDownloadedCategoryKeepsDownloadedIssues() throws Exception {
        // Only a2 is on disk, at version 1, before the inventory loads.
        downloaded("a2", "1");
        content(issue("a1", true, "", "pdf", "1") + "," + issue("a2", true, "", "pdf", "1"), STORE);
        KioskActivity a = startKiosk(2);
        // Choosing a category from the menu stores it, as KioskUtil reads back, and sends it as
        // the category query parameter of the next content request.
        menu(a, "Sports");
        assertEquals("Sports", KioskUtil.getSelectedCategory(a));
        waitFor(() -> "Sports".equals(form("content").getQueryParameter("category")));
        // The downloaded title keeps only issues on disk, so of the two listed issues only a2
        // remains.
        menu(a, "Downloaded");
        waitFor(() -> KioskActivity.adapter.getCount() == 1);
        assertEquals("a2", KioskActivity.adapter.getItem(0).getIdentifier());
        // Selecting a server category again brings back both issues and sends News as the
        // category.
        a.selectCategory("News");
        waitFor(() -> KioskActivity.adapter.getCount() == 2 && "News".equals(form("content").getQueryParameter("category")));
    }

    @Test
    public void detailDialogButtonFollowsTheIssueState() throws Exception {
        // r and u are on disk at version 1, and u is listed at version 2 below.
        downloaded("r", "1");
        downloaded("u", "1");
        content(issue("f", true, "", "pdf", "1") + "," + issue("b", false, "1.99", "pdf", "1") + ","
                + issue("n", false, "", "pdf", "1") + "," + issue("r", true, "", "pdf", "1") + ","
                + issue("u", true, "", "pdf", "2"), "");
        KioskActivity a = startKiosk(5);
        // Expected positive buttons in cell order: f is free and not on disk, b is paid with a
        // price, n is not free and has no price, r is on disk and current, u is on disk at an
        // older version.
        String[] expected = {"Download", "Buy: 1.99", "Buy", "Read", "Update"};
        for (int i = 0; i < expected.length; i++) {
            AlertDialog d = tapCell(a, i);
            assertEquals(expected[i], d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            d.dismiss();
        }
        // The detail dialog's text view is expected to show the first issue's description.
        assertEquals("About f", ((TextView) tapCell(a, 0).findViewById(R.id.textViewPublicationDetail)).getText().toString());
    }

    private KioskActivity startWithError() throws Exception {
        // setup() takes the activity through create, start and resume. The error dialog appears
        // only after the failed inventory reply, so the method waits until any alert exists.
        KioskActivity a = Robolectric.buildActivity(KioskActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return a;
    }

    /**
     * Returns an empty string while no dialog exists yet, so waitFor conditions that call equals
     * on it never get null.
     */
    private static String latestMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : shadowOf(d).getMessage().toString();
    }
}
