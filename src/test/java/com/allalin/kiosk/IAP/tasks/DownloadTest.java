/*
 * Checks that tapping a grid cell's detail dialog downloads an issue, stores it under the app's
 * files folder and opens it in the right reader. Every test serves the download as the base
 * class's "purchase" reply, starts the kiosk, taps cell 0 and presses the dialog's positive
 * button. It then polls with waitFor until a "<version>.version" marker file exists and
 * DownloadHandler no longer reports the issue as busy. The zip test also checks that
 * KioskUtil.sha1Hash matches a 40-digit SHA-1 of a string's UTF-8 bytes, which is the password
 * both the zip and the PDF reader use.
 */
package com.allalin.kiosk.IAP.tasks;

import static com.allalin.InfraTests.firstPageColour;
import static com.allalin.InfraTests.png;
import static com.allalin.InfraTests.resetPicasso;
import static com.allalin.InfraTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.pdf.PdfActivity;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskTestBase;
import com.squareup.okhttp.mockwebserver.MockResponse;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

/** Download, read and update, through the detail dialog's button. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends KioskTestBase {

    /**
     * A few bytes with a PDF header, so the bytes read back from publication.pdf can be compared
     * with exactly what the server sent.
     */
    private static final byte[] PDF = "%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII);

    /**
     * The issue's publication folder inside the app's files dir, for example id "z" gives
     * filesDir/.z/publication; KioskTestBase.downloaded builds the same path.
     */
    private static File folder(String id) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "." + id + "/publication");
    }

    /**
     * Idling the main looper after the click runs the work the click posted, such as showing the
     * next dialog or starting an activity, before the test asserts on it.
     */
    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The dispatcher hands back this same MockResponse for every "purchase" request, so a repeated
     * download would get the same body.
     */
    private void serve(byte[] body) {
        replies.put("purchase", new MockResponse().setBody(new Buffer().write(body)));
    }

    /** Serves a publication folder holding these files, zipped with the app's password. */
    private void serveZip(String json, byte[] image) throws Exception {
        File wrap = new File(Files.createTempDirectory("issue").toFile(), "wrap");
        new File(wrap, "img").mkdirs();
        Files.write(new File(wrap, "publication.json").toPath(), json.getBytes());
        Files.write(new File(wrap, "img/p.png").toPath(), image);
        File zip = new File(wrap.getParentFile(), "z.zip");
        ZipParameters zp = new ZipParameters();
        zp.setEncryptFiles(true);
        zp.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        // The password is computed the same way the test expects the app to compute it.
        // Locale.ENGLISH keeps toUpperCase from depending on the device's default locale.
        String password = KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
        new ZipFile(zip, password.toCharArray()).addFolder(wrap, zp);
        serve(Files.readAllBytes(zip.toPath()));
    }

    @Test
    public void zipIssueIsExtractedWithThePassword() throws Exception {
        serveZip("{}", new byte[]{1, 2, 3});
        content(issue("z", true, "", "publication", "3"), "");
        KioskActivity a = startKiosk(1);

        click(tapCell(a, 0), DialogInterface.BUTTON_POSITIVE);
        // Waits for both the version marker and the log-purchase report, because the asserts below
        // read the log's form.
        waitFor(() -> new File(folder("z"), "3.version").exists() && count("log-purchase") == 1);
        assertEquals("z", form("purchase").getQueryParameter("id"));
        // The download and its log report must carry the same download_id.
        assertEquals(form("purchase").getQueryParameter("download_id"), form("log-purchase").getQueryParameter("download_id"));
        assertEquals("", form("log-purchase").getQueryParameter("error"));
        assertEquals(3, new File(folder("z"), "img/p.png").length());
        assertTrue(new File(folder("z"), "publication.json").exists());
        // Neither the download file nor the zip may be left behind once extraction has finished.
        assertFalse(new File(folder("z"), "downloadfile").exists());
        assertFalse(new File(folder("z").getParentFile(), "publication_z.zip").exists());

        // the password is the SHA-1 of all the text's bytes in 40 hex digits, for a text of more
        // bytes than characters and for one whose digest starts with a zero byte
        String zero = null;
        // Tries k0, k1, and so on until a digest's first byte is 0, which happens for about one
        // string in 256. A zero first byte is the case where a plain BigInteger-to-hex conversion
        // would print fewer than 40 digits.
        for (int i = 0; zero == null; i++) if (sha1("k" + i)[0] == 0) zero = "k" + i;
        for (String text : new String[]{"\u00dcBERKEY", zero}) {
            // Signum 1 keeps a digest whose top bit is set from turning negative, and %040x pads a
            // leading zero byte back out to 40 digits.
            assertEquals(String.format("%040x", new BigInteger(1, sha1(text))), KioskUtil.sha1Hash(text));
        }
    }

    private static byte[] sha1(String text) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void pdfIssueLandsAsPublicationPdfAndOpensInThePdfViewer() throws Exception {
        serve(PDF);
        replies.get("purchase").setBodyDelay(1, TimeUnit.SECONDS);
        content(issue("p", true, "", "pdf", "1"), "");
        KioskActivity a = startKiosk(1);
        click(tapCell(a, 0), DialogInterface.BUTTON_POSITIVE);
        File pdf = new File(folder("p"), "publication.pdf");
        // a tap while the download runs starts no second one, however old its file looks
        waitFor(() -> count("purchase") == 1);
        pdf.setLastModified(System.currentTimeMillis() - 60000);
        click(tapCell(a, 0), DialogInterface.BUTTON_POSITIVE);
        // Waiting until the handler is no longer busy, not just for the marker, makes sure no
        // second download is still pending when the purchase count is checked.
        waitFor(() -> new File(folder("p"), "1.version").exists() && !DownloadHandler.isBusyDownloading("p"));
        assertEquals(1, count("purchase"));
        assertEquals(new String(PDF), new String(Files.readAllBytes(pdf.toPath())));

        // Once the issue is downloaded, the same positive button opens the viewer instead of
        // downloading again.
        click(tapCell(a, 0), DialogInterface.BUTTON_POSITIVE);
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(pdf.getPath(), viewer.getStringExtra("path"));
        assertEquals("p", viewer.getStringExtra("issueIdentifier"));
        // 40 characters is the length of a sha1Hash result.
        assertEquals(40, viewer.getStringExtra("pdfPassword").length());
    }

    @Test
    public void refusedDownloadMapsToItsErrorCode() throws Exception {
        // The purchase endpoint refuses with 403, so no body is ever served.
        replies.put("purchase", new MockResponse().setStatus("HTTP/1.1 403 Invalid token"));
        content(issue("x", true, "", "pdf", "1"), "");
        KioskActivity a = startKiosk(1);
        click(tapCell(a, 0), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> count("purchase") == 1 && !DownloadHandler.isBusyDownloading("x"));
        // After the 403 the download task records error code 2 in its static field, and the issue
        // stays not downloaded.
        assertEquals(2, DownloadTask.error_code);
        assertFalse(KioskActivity.adapter.getItem(0).downloaded());
        // A refused download sends no log-purchase report.
        assertEquals(0, count("log-purchase"));
    }

    @Test
    public void newerServerVersionOffersReadCurrentOrUpdateThenReadsTheNewPages() throws Exception {
        // Clears Picasso's cache so an image loaded by an earlier test can't answer the
        // page-colour check.
        resetPicasso();
        // One article with one page whose image is img/p.png, the path serveZip writes. Both
        // versions use this same JSON and differ only in the image's colour.
        String json = "{\"articles\":[{\"pages\":[{\"full\":\"img/p.png\",\"width\":768,\"height\":1024}]}]}";
        serveZip(json, png(0xFF0000));
        content(issue("u", true, "", "publication", "1"), "");
        KioskActivity a = startKiosk(1);
        click(tapCell(a, 0), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> new File(folder("u"), "1.version").exists() && !DownloadHandler.isBusyDownloading("u"));

        // The second version has the same layout but a blue page, so the colour seen later shows
        // which version's file the reader opened.
        serveZip(json, png(0x0000FF));
        content(issue("u", true, "", "publication", "2"), "");
        a.takeoff();
        // The grid's item only reports version 2 after takeoff has fetched the new content; the
        // detail dialog asserted on next depends on that.
        waitFor(() -> KioskActivity.adapter.getItem(0).getVersion().equals("2"));
        click(tapCell(a, 0), DialogInterface.BUTTON_POSITIVE);
        // Because the server's version is newer than the one on disk, the positive button opens a
        // choice dialog instead of the reader.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Read current version", choice.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        click(choice, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0xFF0000, firstPageColour(shadowOf(a).getNextStartedActivity()));
        // Reading the current version downloads nothing.
        assertEquals(1, count("purchase"));

        click(tapCell(a, 0), DialogInterface.BUTTON_POSITIVE);
        // The choice dialog's positive button starts the update download.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> new File(folder("u"), "2.version").exists() && !DownloadHandler.isBusyDownloading("u"));
        // The update replaces the old version's marker, leaving only 2.version.
        assertFalse(new File(folder("u"), "1.version").exists());
        // the reader shows the new version's page, not the one Picasso kept
        click(tapCell(a, 0), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0x0000FF, firstPageColour(shadowOf(a).getNextStartedActivity()));
    }
}
