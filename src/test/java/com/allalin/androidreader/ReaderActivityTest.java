/*
 * Robolectric tests that open the reader activity on a small publication and check what it builds:
 * page images, buttons, movies, image sequences, web viewers, scrollables, multistates, the long
 * page and the page-view report. setUp writes the PNG files that the publications name. Each test
 * then calls open, which writes publication.json, builds the activity and drains the main looper.
 * The tests reach views by their index in the interactive container, where every normal page adds
 * an image followed by its interactive content. Scrolling the article's ScrollView by one screen
 * height is how a test moves to the next page.
 */
package com.allalin.androidreader;

import static com.allalin.InfraTests.field;
import static com.allalin.InfraTests.find;
import static com.allalin.InfraTests.resetPicasso;
import static com.allalin.InfraTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.VideoView;

import com.allalin.InfraTests;
import com.allalin.androidreader.UIBase.CloseableUIView;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.imagesequence.ImageSequenceView;
import com.allalin.androidreader.UIBase.longpage.LongpageInteractiveContainer;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableHorizontalView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.core.PageImageView;
import com.allalin.androidreader.core.PageInteractiveContent;
import com.allalin.androidreader.pdf.PdfActivity;
import com.allalin.androidreader.staticlib.TwixlPublisherAPI;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    // frames of the sequence: red, green, blue, yellow
    private static final int[] FRAMES = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
    /**
     * Two articles. The first holds a 768x1024 page and a 2048-high long page. That page has two
     * buttons that play movies 7 and 8 (only the first button has a click image), a four-frame
     * image sequence read from basepath 's', and a web viewer on w.html. The second article has
     * one plain page. The replace call swaps single quotes for double quotes so the string becomes
     * valid JSON, and every image it names is a PNG written in setUp.
     */
    private static final String PUBLICATION = ("{'width':768,'height':1024,'articles':[{'pages':["
            + "{'full':'p.png','width':768,'height':1024,"
            + "'buttons':[{'x':10,'y':10,'w':100,'h':100,'normal':'n.png','click':'c.png','action':{'movie':7,'option':'play'}},"
            + "{'x':650,'y':10,'w':100,'h':100,'normal':'n.png','action':{'movie':8,'option':'play'}}],"
            + "'movies':[{'id':7,'x':0,'y':600,'w':300,'h':200,'url':'m.mp4'},{'id':8,'x':400,'y':600,'w':300,'h':200,'url':'m.mp4'}],"
            + "'imagessequences':[{'x':200,'y':10,'w':400,'h':400,'basepath':'s','count':4}],"
            + "'webviewers':[{'x':10,'y':500,'w':300,'h':300,'url':'w.html'}]},"
            + "{'full':'p.png','width':768,'height':2048}]},"
            + "{'pages':[{'full':'p.png','width':768,'height':1024}]}]}").replace('\'', '"');

    /**
     * Publication folder under the app's files dir, matching the intent's ".pub" appPath extra.
     * open writes publication.json here, so a test that never calls open leaves the folder without
     * one.
     */
    private File folder;
    /**
     * Set by open and read by the tests after it returns, for the container, the current page and
     * isFinishing.
     */
    private TwixlReaderAndroidActivity activity;

    @Before
    public void setUp() throws Exception {
        // Picasso is reset before any view is built, so image loading starts over in each test.
        resetPicasso();
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".pub/publication");
        folder.mkdirs();
        png("p.png", 0xEEEEEE);
        png("n.png", 0x0000FF);
        png("c.png", 0xFF0000);
        // Names the frames s_000.png to s_003.png, matching basepath 's' and count 4. The fixed
        // "s_00" prefix only gives three digits for single-digit indices, which is enough for the
        // four FRAMES.
        for (int i = 0; i < FRAMES.length; i++) png("s_00" + i + ".png", FRAMES[i]);
    }

    private void png(String name, int rgb) throws Exception {
        Files.write(new File(folder, name).toPath(), InfraTests.png(rgb));
    }

    /**
     * Extras for a kiosk publication under ".pub"; tests that need another file type override
     * fileType on the returned intent.
     */
    private Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), TwixlReaderAndroidActivity.class)
                .putExtra("appType", "kiosk").putExtra("appPath", ".pub").putExtra("fileType", "publication");
    }

    private PageInteractiveContent open() throws Exception {
        return open(PUBLICATION);
    }

    /**
     * setup() runs the activity through create, start and resume. Idling the main looper then runs
     * the work posted during that, so pages and their elements exist before the cast. Child 1 of
     * the container is the first page's interactive content, because child 0 is its image.
     */
    private PageInteractiveContent open(String json) throws Exception {
        Files.write(new File(folder, "publication.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        activity = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PageInteractiveContent) activity.getInteractiveContainer().getChildAt(1);
    }

    /**
     * Reads the top-left pixel and masks off alpha, so the result compares directly with a
     * 0xRRGGBB value such as 0x0000FF. It returns -1 while the drawable is not a bitmap, for
     * instance before loading finishes; the masked colours are never negative, so -1 never matches
     * one.
     */
    private static int colour(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF : -1;
    }

    @Test
    public void opensThePublicationWithItsPagesAndElements() throws Exception {
        PageInteractiveContent page = open();
        RelativeLayout container = activity.getInteractiveContainer();
        PageImageView image = (PageImageView) container.getChildAt(0);
        // Page images load asynchronously, so the colour check waits until the image reports it is
        // loaded.
        waitFor(image::isImageLoaded);
        assertEquals(0xEEEEEE, colour(image));
        // The web viewer's relative url is resolved against the publication folder and loaded as a
        // file URI.
        assertEquals(Uri.fromFile(new File(folder, "w.html")).toString(), shadowOf(find(page, UIWebview.class)).getLastLoadedUrl());
        assertTrue(find(page, ImageSequenceView.class) != null && find(page, MovieArea.class) != null);

        // the long page scrolls inside its own screen-high slot below the first page
        ScrollView longPage = (ScrollView) container.getChildAt(2);
        // The long page is the second page, so it starts one screen height down.
        assertEquals((int) ReaderApplication.height, ((RelativeLayout.LayoutParams) longPage.getLayoutParams()).topMargin);
        ViewGroup longHolder = (ViewGroup) longPage.getChildAt(0);
        // The holder is the full page height scaled and rounded: with a scale of 0.5, 2048 gives
        // 1024.
        assertEquals(Math.round(2048 * ReaderApplication.scale), longHolder.getLayoutParams().height);
        assertTrue(longHolder.getChildAt(1) instanceof LongpageInteractiveContainer);
    }

    @Test
    public void aButtonTapTogglesItsImageAndPlaysItsMovie() throws Exception {
        PageInteractiveContent page = open();
        UIButton button = find(page, UIButton.class);
        // The normal image n.png is blue and the click image c.png is red, so the colour shows
        // which state the button is in.
        waitFor(() -> colour(button) == 0x0000FF);
        button.performClick();
        waitFor(() -> colour(button) == 0xFF0000);
        VideoView video = find(page, VideoView.class);
        // The first click both swaps to the click image and plays movie 7, the movie of the first
        // button's action.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        button.performClick();
        // A second click on the toggling button brings back the normal image.
        waitFor(() -> colour(button) == 0x0000FF);

        // a button with the same image runs its own action
        VideoView other = find(page.findViewWithTag("movie8"), VideoView.class);
        // -1 is the shadow's state before any play or stop, so movie 8 has not been touched by the
        // first button.
        assertEquals(-1, shadowOf(other).getCurrentVideoState());
        // The second button is the child right after the first one and shares its n.png, yet it
        // starts movie 8 and not movie 7.
        page.getChildAt(page.indexOfChild(button) + 1).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(other).getCurrentVideoState());
    }

    @Test
    public void aMovieInTheNextArticleLeavesTheReaderOnItsFirstPage() throws Exception {
        // The first article has no movie and the second article's only page has one, so building
        // that movie must not scroll away from article one.
        open(("{'width':768,'height':1024,'articles':[{'pages':[{'full':'p.png','width':768,'height':1024}]},"
                + "{'pages':[{'full':'p.png','width':768,'height':1024,'movies':[{'id':7,'x':0,'y':600,'w':300,'h':200,'url':'m.mp4'}]}]}]}")
                .replace('\'', '"'));
        // Three parents up from the interactive container is the view that scrolls between
        // articles; scrollX 0 means the first article is still showing.
        View articles = (View) activity.getInteractiveContainer().getParent().getParent().getParent();
        assertEquals(0, articles.getScrollX());
    }

    @Test
    public void leavingANormalPageStopsItsAutoplayMovie() throws Exception {
        // "m.mp4\"}]" only matches where a movie object closes the movies array, so only movie 8
        // becomes autoplay.
        PageInteractiveContent page = open(PUBLICATION.replace("m.mp4\"}]", "m.mp4\",\"autoplay\":true}]"));
        VideoView video = find(page.findViewWithTag("movie8"), VideoView.class);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        ((ScrollView) activity.getInteractiveContainer().getParent()).scrollTo(0, (int) ReaderApplication.height);
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void eachPageShownIsRecordedAndSentWhenTheReaderOpens() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{}"));
        // The server listens on the fixed local port 8765, so this test cannot share that port
        // with another server.
        server.start(InetAddress.getByName("127.0.0.1"), 8765);
        try {
            open();
            ((ScrollView) activity.getInteractiveContainer().getParent()).scrollTo(0, (int) ReaderApplication.height);
            // Page views are only recorded while reading; nothing is sent during the first
            // session.
            assertEquals(0, server.getRequestCount());
            open();
            // The second open sends the views recorded by the first session. takeRequest waits up
            // to ten seconds and returns null on timeout, which makes the chained calls fail the
            // test. The views JSON is read from the form field "body".
            JSONArray views = new JSONObject(field(server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8(), "body")).getJSONArray("views");
            assertEquals(2, views.length());
            assertEquals("page", views.getJSONObject(0).getString("type"));
            // Names follow article/page numbering from 1: first article, first page, then its long
            // second page after the scroll.
            assertEquals("pub/1/1", views.getJSONObject(0).getString("name"));
            assertEquals("pub/1/2", views.getJSONObject(1).getString("name"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void swipingAnImageSequenceChangesItsFrame() throws Exception {
        ImageSequenceView sequence = find(open(), ImageSequenceView.class);
        long t = SystemClock.uptimeMillis();
        sequence.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // 400 wide over 4 frames: 100 px a frame, 250 px to the right shows frame 2
        sequence.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 260, 10, 0));
        // With FRAMES as the source colours, frame i's pixel equals FRAMES[i].
        assertEquals(FRAMES[2], colour(sequence));
        // past the end the sequence stops at its last frame
        sequence.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 900, 10, 0));
        // 900 - 10 = 890 px would be frame 8, but the index stops at 3, the last of four frames.
        assertEquals(FRAMES[3], colour(sequence));
    }

    @Test
    public void aCloseViewRemovesItsPopup() throws Exception {
        // The popup is built by hand with a CloseableUIView inside it. Clicking that view must
        // detach the popup from the container it was added to.
        open();
        RelativeLayout container = activity.getInteractiveContainer();
        RelativeLayout popup = new RelativeLayout(activity);
        CloseableUIView close = new CloseableUIView(activity, 100, 100, 200, 200, 0);
        popup.addView(close);
        container.addView(popup);
        close.performClick();
        assertNull(popup.getParent());
    }

    @Test
    public void addCustomViewPlacesTheViewOnTheCurrentPage() throws Exception {
        // Scrolling one screen height makes page index 1, counted from 0, the current page.
        open();
        RelativeLayout container = activity.getInteractiveContainer();
        ((ScrollView) container.getParent()).scrollTo(0, (int) ReaderApplication.height);
        assertEquals(1, ReaderApplication.getCurrentPagePosition());

        View custom = new View(activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(50, 50);
        lp.topMargin = 10;
        custom.setLayoutParams(lp);
        // addCustomView puts the view into the interactive container and adds the current page's
        // offset to its top margin. With a screen height of 1024, a margin of 10 becomes 1034.
        TwixlPublisherAPI.addCustomView(custom);
        assertSame(container, custom.getParent());
        assertEquals(10 + (int) ReaderApplication.height, lp.topMargin);

        // Stopping the publication with true finishes the reader activity.
        TwixlPublisherAPI.stopPublication(true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesFarFromTheOneShownAreCleanedUpAndRenderedAgain() throws Exception {
        // Three identical pages, each with one button, so each page's content holds exactly one
        // child once it is rendered.
        String page = "{'full':'p.png','width':768,'height':1024,'buttons':[{'x':0,'y':0,'w':50,'h':50,'normal':'n.png','click':'c.png'}]}";
        open(("{'width':768,'height':1024,'articles':[{'pages':[" + page + "," + page + "," + page + "]}]}").replace('\'', '"'));
        RelativeLayout container = activity.getInteractiveContainer();
        PageInteractiveContent first = (PageInteractiveContent) container.getChildAt(1);
        // Each page adds an image and a content view, so page 3's content is child 5 (4 is its
        // image).
        PageInteractiveContent third = (PageInteractiveContent) container.getChildAt(5);
        waitFor(((PageImageView) container.getChildAt(0))::isImageLoaded);
        assertEquals(1, first.getChildCount());
        // Only the pages near the one shown are rendered at first, so the third page is still
        // empty.
        assertEquals(0, third.getChildCount());

        ScrollView article = (ScrollView) container.getParent();
        article.scrollTo(0, 2 * (int) ReaderApplication.height);
        // Two pages away, the first page's content is cleared and its image unloaded, while the
        // third page, now shown, is built.
        assertEquals(0, first.getChildCount());
        assertEquals(false, ((PageImageView) container.getChildAt(0)).isImageLoaded());
        assertEquals(1, third.getChildCount());

        article.scrollTo(0, 0);
        // Scrolling back renders the first page's content again.
        assertEquals(1, first.getChildCount());
    }

    @Test
    public void scrollablesAndMultistatesShowTheirContent() throws Exception {
        // One horizontal scrollable with an initial content offset of 120, and one zooming
        // scrollable offset by 100 and 50 at y 600. Then a two-state multistate with autoplay
        // every 500 ms, whose first state holds a button.
        PageInteractiveContent page = open(("{'width':768,'height':1024,'articles':[{'pages':[{'full':'p.png','width':768,'height':1024,"
                + "'scrollables':[{'x':0,'y':0,'w':300,'h':200,'contentW':900,'contentH':200,'contentX':120,'file':'p.png'},"
                + "{'x':0,'y':600,'w':300,'h':200,'contentW':600,'contentH':400,'contentX':100,'contentY':50,'file':'p.png','enableZooming':true}],"
                + "'multistates':[{'id':3,'x':400,'y':300,'w':200,'h':200,'autoplay':true,'interval':500,'states':["
                + "{'full':'n.png','buttons':[{'x':0,'y':0,'w':50,'h':50,'normal':'n.png','click':'c.png'}]},{'full':'c.png'}]}]}]}]}")
                .replace('\'', '"'));
        float scale = ReaderApplication.scale;
        // The initial scroll position is the content offset scaled and truncated: with a scale of
        // 0.75, 120 gives 90.
        assertEquals((int) (120.0 * scale), find(page, ScrollableHorizontalView.class).getScrollX());
        ScrollableZoomView zoom = find(page, ScrollableZoomView.class);
        assertEquals(Math.round(600 * scale), ((RelativeLayout.LayoutParams) zoom.getLayoutParams()).topMargin);
        // The zoom view shows its offset by translating its child backwards by the scaled contentX
        // and contentY instead of scrolling.
        assertEquals(-100 * scale, zoom.getChildAt(0).getTranslationX(), 0.01);
        assertEquals(-50 * scale, zoom.getChildAt(0).getTranslationY(), 0.01);

        // a button in a state is a button like any other
        MultistateViewFlipper states = find(page, MultistateViewFlipper.class);
        UIButton button = find(states, UIButton.class);
        waitFor(() -> colour(button) == 0x0000FF);
        button.performClick();
        waitFor(() -> colour(button) == 0xFF0000);
        // autoplay shows the next state after the interval (Robolectric leaves the window GONE)
        assertTrue(states.isFlipping());
        // ViewFlipper only advances while its window is visible, so the test makes the window
        // visible before timing the interval.
        states.getRootView().dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals(0, states.getDisplayedChild());
        // 600 ms covers one 500 ms interval but not two, so exactly one flip to state 1 is
        // expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, states.getDisplayedChild());
    }

    @Test
    public void aPdfIssueGoesToThePdfViewerAndAnUnreadableOneCloses() {
        // Only create() runs, since a PDF issue hands off before any page is built; the password
        // travels in filePassword.
        TwixlReaderAndroidActivity pdf = Robolectric.buildActivity(TwixlReaderAndroidActivity.class,
                intent().putExtra("fileType", "pdf").putExtra("filePassword", "secret")).create().get();
        Intent started = shadowOf(pdf).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), started.getComponent().getClassName());
        // The PDF is expected as publication.pdf in the publication folder, even though this test
        // never writes that file.
        assertEquals(new File(folder, "publication.pdf").getPath(), started.getStringExtra("path"));
        assertEquals("secret", started.getStringExtra("pdfPassword"));
        // After starting the PDF viewer the reader finishes itself.
        assertTrue(pdf.isFinishing());

        // no publication.json in the folder
        assertTrue(Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent()).create().get().isFinishing());
    }
}
