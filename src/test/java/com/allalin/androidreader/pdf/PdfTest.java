/*
 * Robolectric tests of the PDF viewer and of PDF pages inside the reader. PDFBox builds each
 * document on the fly: three solid red, green and blue pages with a link and an outline,
 * optionally encrypted, so rendering can be checked by pixel colour. viewer opens PdfActivity with
 * the same path and pdfPassword extras the reader sends. reader builds a publication whose only
 * page is one page of such a PDF. The download test serves a PDF from a MockWebServer on the fixed
 * local port that LINK and the web viewer URL point to.
 */
package com.allalin.androidreader.pdf;

import static com.allalin.InfraTests.find;
import static com.allalin.InfraTests.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.core.PageImageView;
import com.allalin.androidreader.tasks.DownloadPdfTask;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.webbrowser.TMWebBrowserActivity;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    /**
     * ARGB with full alpha, because Bitmap.getPixel returns the alpha byte as well.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    /**
     * Port 8765 is where the download test's MockWebServer listens.
     */
    private static final String LINK = "http://127.0.0.1:8765/more";

    // three 200x300 pages (red, green, blue), a link on the upper half of page 1,
    // outline "Start" -> 1, "End" -> 3 with the child "Detail" -> 2
    private static File pdf(File file) throws Exception {
        return pdf(file, null);
    }

    /**
     * PDF coordinates start at the bottom left, so the link rectangle at y 150 with height 150
     * covers the upper half of the 300-high first page. With a password, the given one is the user
     * password needed to open the file, "owner" is the owner password, and the key is 128 bits.
     */
    private static File pdf(File file, String password) throws Exception {
        PDDocument doc = new PDDocument();
        for (Color c : new Color[]{Color.RED, Color.GREEN, Color.BLUE}) {
            PDPage page = new PDPage(new PDRectangle(200, 300));
            doc.addPage(page);
            // Each content stream fills its whole page with one colour and is closed before the
            // next page is added.
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            cs.setNonStrokingColor(c);
            cs.addRect(0, 0, 200, 300);
            cs.fill();
            cs.close();
        }
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(new PDRectangle(0, 150, 200, 150));
        PDActionURI uri = new PDActionURI();
        uri.setURI(LINK);
        link.setAction(uri);
        doc.getPage(0).getAnnotations().add(link);
        PDDocumentOutline outline = new PDDocumentOutline();
        doc.getDocumentCatalog().setDocumentOutline(outline);
        outline.addLast(entry("Start", doc.getPage(0)));
        PDOutlineItem end = entry("End", doc.getPage(2));
        end.addLast(entry("Detail", doc.getPage(1)));
        // End is added after Start, so the menu lists Start then End, with Detail nested under
        // End.
        outline.addLast(end);
        if (password != null) {
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", password, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            doc.protect(policy);
        }
        // The target folder may not exist yet, for example the reader's publication folder on
        // first use.
        file.getParentFile().mkdirs();
        doc.save(file);
        doc.close();
        return file;
    }

    /**
     * A page-fit destination, so choosing the entry shows the whole target page.
     */
    private static PDOutlineItem entry(String title, PDPage page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        PDPageFitDestination dest = new PDPageFitDestination();
        dest.setPage(page);
        item.setDestination(dest);
        return item;
    }

    /**
     * The 600 ms idle lets the viewer's delayed tap handling run, such as telling a single tap
     * from a double tap.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Throws ClassCastException when the view shows no bitmap, so callers use it only where a
     * render is expected.
     */
    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * An empty password is passed for unencrypted files. The viewer renders on setup, and the idle
     * runs what it posted.
     */
    private static PdfActivity viewer(File file, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class).putExtra("path", file.getPath()).putExtra("pdfPassword", password);
        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void anIssuePdfOpensWithItsPasswordOnly() throws Exception {
        // The file is encrypted, so a rendered drawable proves the password was applied.
        File file = pdf(new File(RuntimeEnvironment.getApplication().getFilesDir(), "issue.pdf"), "s3cret");
        PdfActivity activity = viewer(file, "s3cret");
        assertNotNull(((ImageView) ((ViewGroup) activity.findViewById(R.id.rlViewer)).getChildAt(0)).getDrawable());
        // a wrong password leaves the viewer and the menu empty
        activity = viewer(file, "wrong");
        assertNull(((ImageView) ((ViewGroup) activity.findViewById(R.id.rlViewer)).getChildAt(0)).getDrawable());
        // Without an opened document the outline menu has no items at all, not even the spacer.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.pdfMenu)).getAdapter().getItemCount());
    }

    @Test
    public void viewerBuildsItsMenuJumpsAndOpensLinks() throws Exception {
        PdfActivity activity = viewer(pdf(new File(RuntimeEnvironment.getApplication().getFilesDir(), "doc.pdf")), "");
        ReaderView reader = (ReaderView) ((ViewGroup) activity.findViewById(R.id.rlViewer)).getChildAt(0);
        RecyclerView menu = activity.findViewById(R.id.pdfMenu);
        // the two top-level entries and the spacer
        assertEquals(3, menu.getAdapter().getItemCount());
        // The test reads the viewer's laid-out size so its taps and pixel checks stay in page
        // coordinates.
        int w = reader.getWidth(), h = reader.getHeight();
        assertEquals(RED, bitmap(reader).getPixel(w / 2, h / 2));

        // the link on the upper half of the cover opens the browser; the tap leaves the bar hidden
        float s = Math.min(w / 200f, h / 300f);
        tap(reader, w / 2, h / 2 - 75 * s);
        // The link URI opens in TMWebBrowserActivity as a started intent.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(TMWebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertFalse(activity.getSupportActionBar().isShowing());
        // Building the browser from the captured intent shows that it loads exactly the link URL.
        TMWebBrowserActivity web = Robolectric.buildActivity(TMWebBrowserActivity.class, browser).setup().get();
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(LINK, shadowOf(webView).getLastLoadedUrl());
        // a tap beside the link toggles the action bar
        tap(reader, w / 2, h / 2 + 75 * s);
        assertTrue(activity.getSupportActionBar().isShowing());

        // "End" jumps to page 3, shown beside page 2
        menu.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is End, the second top-level entry; it jumps to zero-based page index 2 and
        // hides the menu.
        menu.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(2, reader.getPageIdx());
        assertEquals(View.INVISIBLE, menu.getVisibility());
        // Two pages are shown side by side, page 2 on the left and page 3 on the right, so just
        // left of the middle is green and just right is blue.
        assertEquals(GREEN, bitmap(reader).getPixel(w / 2 - 10, h / 2));
        assertEquals(BLUE, bitmap(reader).getPixel(w / 2 + 10, h / 2));
    }

    // a reader on a publication whose one page is that page of a PDF
    private TwixlReaderAndroidActivity reader(String number) throws Exception {
        // A separate ".pdfpub" app path keeps this publication apart from other tests' files.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".pdfpub/publication");
        pdf(new File(folder, "doc.pdf"));
        // "number" selects the PDF page from 1: "2" is the green page. The web viewer points at
        // the test server so the download test can tap a link in it.
        String json = "{\"articles\":[{\"pages\":[{\"full\":\"doc.pdf\",\"number\":\"" + number + "\",\"width\":200,\"height\":300,"
                + "\"webviewers\":[{\"url\":\"http://127.0.0.1:8765/w.html\",\"x\":0,\"y\":0,\"w\":50,\"h\":50}]}]}]}";
        Files.write(new File(folder, "publication.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwixlReaderAndroidActivity.class)
                .putExtra("appType", "kiosk").putExtra("appPath", ".pdfpub").putExtra("fileType", "publication");
        TwixlReaderAndroidActivity activity = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aPdfPageRendersAtTheScaledPageSize() throws Exception {
        // "2" selects the green page of doc.pdf.
        PageImageView image = (PageImageView) reader("2").getInteractiveContainer().getChildAt(0);
        waitFor(image::isImageLoaded);
        Bitmap bitmap = bitmap(image);
        // The bitmap is the PDF page size times the reader scale, truncated: at 0.75 a 200x300
        // page gives 150x225.
        assertEquals((int) (200 * ReaderApplication.scale), bitmap.getWidth());
        assertEquals((int) (300 * ReaderApplication.scale), bitmap.getHeight());
        assertEquals(GREEN, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));

        // a page past the document's end is not drawn: it stays unloaded, not blank
        PageImageView missing = (PageImageView) reader("9").getInteractiveContainer().getChildAt(0);
        // The private field name must match the page view's field. The test waits until the bitmap
        // task finishes, so "not loaded" means the render ended without an image and not that it
        // is still running.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(missing, "asyncBitmapTask");
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(missing.isImageLoaded());
        assertNull(missing.getDrawable());
    }

    @Test
    public void handlePdfDownloadsOnceThenOpensTheCopy() throws Exception {
        TwixlReaderAndroidActivity activity = reader("2");
        // The reply body is a serialised copy of the test PDF, written first to the cache dir.
        Buffer body = new Buffer().write(Files.readAllBytes(pdf(new File(activity.getCacheDir(), "x.pdf")).toPath()));
        MockWebServer server = new MockWebServer();
        // Replies are served in order: the first request gets 404, the second the PDF.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody(body));
        server.start(InetAddress.getByName("127.0.0.1"), 8765);
        try {
            String url = "http://127.0.0.1:8765/docs/linked%20doc.pdf";
            // The copy is stored under files/pdf with the URL's %20 decoded to a space.
            File copy = new File(activity.getFilesDir(), "pdf/linked doc.pdf");
            // a refused download opens nothing and leaves no file
            PdfUtil.handlePdf(activity, url);
            waitFor(() -> !DownloadPdfTask.tasksRunning(url));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(copy.exists());
            // a link tapped in the page's web viewer
            UIWebview web = find(activity.getInteractiveContainer(), UIWebview.class);
            // Returning true means the web view does not load the URL itself; the PDF link starts
            // a download, which takes the second reply.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
            assertEquals(activity.getString(R.string.pdfDownloadStarted), ShadowToast.getTextOfLatestToast());
            PdfUtil.handlePdf(activity, url);
            // A call while the download of the same URL runs only shows the busy toast and sends
            // no request.
            assertEquals(activity.getString(R.string.pdfDownloadBusy), ShadowToast.getTextOfLatestToast());
            waitFor(() -> !DownloadPdfTask.tasksRunning(url));

            assertEquals(body.size(), copy.length());
            assertViewerOn(activity, copy);
            // already there: it opens without a second request
            PdfUtil.handlePdf(activity, url);
            assertViewerOn(activity, copy);
            // One refused and one successful download; the third call found the copy and sent
            // nothing.
            assertEquals(2, server.getRequestCount());
            // a PDF of the publication whose name has a space
            PdfUtil.handlePdf(activity, "my doc.pdf");
            // A name without a scheme is resolved against the publication folder; this test never
            // creates that file.
            assertViewerOn(activity, new File(activity.getFilesDir(), ".pdfpub/publication/my doc.pdf"));
        } finally {
            server.shutdown();
        }
    }

    /**
     * Checks the next intent started by the activity, so each call consumes one start: opening the
     * same file twice needs two starts.
     */
    private static void assertViewerOn(Activity activity, File file) {
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(file.getPath(), viewer.getStringExtra("path"));
    }
}
