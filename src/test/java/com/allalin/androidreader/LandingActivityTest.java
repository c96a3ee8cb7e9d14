/*
 * Checks the start-up paths that open a publication in the reader. From an expansion archive, a
 * damaged file shows the extraction error and starts nothing; a good one is extracted into
 * files/magazine and opened; and a later start opens the extracted copy without extracting again.
 * From the app's assets, a publication bundled under magazine/ opens with no path, and the frame
 * of its image sequence loads as well.
 */
package com.allalin.androidreader;

import static com.allalin.InfraTests.find;
import static com.allalin.InfraTests.firstPageColour;
import static com.allalin.InfraTests.png;
import static com.allalin.InfraTests.resetPicasso;
import static com.allalin.InfraTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allalin.androidreader.UIBase.imagesequence.ImageSequenceView;
import com.allalin.androidreader.model.Publication;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    /**
     * Two 768 x 1024 pages that share one image, p.png; the tests tell the sources apart by that
     * image's colour.
     */
    private static final String PUBLICATION = "{\"width\":768,\"height\":1024,\"articles\":[{\"pages\":["
            + "{\"full\":\"p.png\",\"width\":768,\"height\":1024},{\"full\":\"p.png\",\"width\":768,\"height\":1024}]}]}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test has its own Application, so Picasso must not keep the previous one.
        resetPicasso();
    }

    /**
     * Consumes the next started activity and asserts it is the reader, so a later call sees the
     * start after it.
     */
    private static Intent startedReader() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TwixlReaderAndroidActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void add(ZipFile zip, String name, byte[] data) throws Exception {
        ZipParameters p = new ZipParameters();
        p.setFileNameInZip(name);
        zip.addStream(new ByteArrayInputStream(data), p);
    }

    @Test
    public void theObbArchiveIsExtractedOnceAndOpenedInTheReader() throws Exception {
        ShadowEnvironment.addExternalDir("storage");
        app.getObbDir().mkdirs();
        // The expansion-file name pattern main.<version>.<package>.obb, here with version 1.
        File obb = new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb");
        try (ZipFile zip = new ZipFile(obb)) {
            add(zip, "publication.json", PUBLICATION.getBytes(StandardCharsets.UTF_8));
            add(zip, "p.png", png(0x3366FF));
        }
        // The good bytes are kept to be restored later; broken is a copy to be damaged.
        byte[] good = Files.readAllBytes(obb.toPath()), broken = good.clone();
        // a damaged byte in the image's data: the extraction fails after publication.json
        int nameAt = new String(good, StandardCharsets.ISO_8859_1).indexOf("p.png");
        // nameAt finds the image entry's name in its local header. The byte two before the name is
        // the low byte of the extra-field length, so skipping the 5-character name and that extra
        // field reaches the entry's data; 2 bytes further in, one byte is flipped with 0x55.
        broken[nameAt + 5 + (good[nameAt - 2] & 0xFF) + 2] ^= 0x55;
        Files.write(obb.toPath(), broken);
        LandingActivity failed = Robolectric.buildActivity(LandingActivity.class).setup().get();
        TextView progress = failed.findViewById(R.id.tvProgress);
        waitFor(() -> progress.getText().toString().equals("The publication could not be extracted."));
        // Nothing was started after the failed extraction.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Restored, so the next start extracts successfully.
        Files.write(obb.toPath(), good);

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // Finishing signals that extraction has ended and the reader has been started.
        waitFor(landing::isFinishing);
        assertEquals(100, ((ProgressBar) landing.findViewById(R.id.copybar)).getProgress());
        File folder = new File(app.getFilesDir(), "magazine");
        Intent intent = startedReader();
        assertEquals("magazine", intent.getStringExtra("appType"));
        assertEquals(folder.getAbsolutePath(), intent.getStringExtra("appPath"));
        assertEquals(0x3366FF, firstPageColour(intent));

        // a second start opens the extracted copy at once and extracts nothing
        File json = new File(folder, "publication.json");
        // Turns every "768," in the extracted copy into "700,", a mark that a fresh extraction
        // would overwrite.
        Files.write(json.toPath(), PUBLICATION.replace("768,", "700,").getBytes(StandardCharsets.UTF_8));
        landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // Finishing right after setup, with no waiting, shows the extracted copy was opened at
        // once.
        assertTrue(landing.isFinishing());
        assertEquals(folder.getAbsolutePath(), startedReader().getStringExtra("appPath"));
        // The mark survives, so nothing was extracted again.
        assertTrue(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8).contains("700,"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBundledPublicationIsReadFromTheAssets() throws Exception {
        // the app's assets gain magazine/ from a package made here (the shipped app has none)
        File apk = new File(app.getCacheDir(), "magazine.apk");
        // Inserts a one-frame 200 x 200 image sequence at 0,0 with base path "s" into the first
        // page only, since the first "1024}" closes the first page.
        String json = PUBLICATION.replaceFirst("1024\\}", "1024,\"imagessequences\":[{\"x\":0,\"y\":0,\"w\":200,\"h\":200,\"basepath\":\"s\",\"count\":1}]}");
        try (ZipFile zip = new ZipFile(apk)) {
            add(zip, "assets/magazine/publication.json", json.getBytes(StandardCharsets.UTF_8));
            add(zip, "assets/magazine/p.png", png(0x00CC00));
            add(zip, "assets/magazine/s_000.png", png(0xFF0000));
        }
        // Adds the package as an extra asset path by reflection, so its assets/magazine/ entries
        // become readable as app assets.
        ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        Robolectric.buildActivity(LandingActivity.class).setup();
        Intent intent = startedReader();
        assertEquals("magazine", intent.getStringExtra("appType"));
        // No path is given, so the reader loads the publication from the assets.
        assertNull(intent.getStringExtra("appPath"));
        assertEquals(Publication.Type.magazine, ReaderApplication.appType);
        assertEquals(0x00CC00, firstPageColour(intent));

        // the image sequence's frame comes from the assets too, decoded into the bitmap it reuses
        // (native graphics: the legacy shadows ignore inBitmap)
        ImageSequenceView sequence = find(ReaderApplication.readeractivity.getInteractiveContainer(), ImageSequenceView.class);
        // A red pixel shows that the frame s_000.png was decoded from the assets.
        assertEquals(0xFF0000, ((BitmapDrawable) sequence.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF);
    }
}
