package com.allalin.androidreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.longpage.LongpageInteractiveContainer;
import com.allalin.androidreader.core.PageImageView;
import com.allalin.androidreader.core.PageInteractiveContent;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.pdf.PdfActivity;
import com.allalin.kiosk.IAP.util.KioskUtil;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows a publication: its articles side by side, each article's pages one screen high one
 * below the other in one interactive container. A page shows its image (PageImageView) under its
 * elements (PageInteractiveContent, or LongpageInteractiveContainer in a scroller of its own for a
 * page taller than the screen). The pages next to the one shown are rendered, the others cleaned up.
 *
 * Extras: appType "kiosk" with appPath ".<id>" (the publication in <files>/.<id>/publication/),
 * or "magazine" (the publication in the assets under magazine/, or, with appPath an absolute
 * folder, in that folder); fileType "pdf" hands publication.pdf (filePassword, productTitle) to
 * the PDF viewer. Opening sends the unsent analytics; each page shown is recorded as a page view.
 */
public class TwixlReaderAndroidActivity extends Activity implements View.OnClickListener {

    public FrameLayout mCustomViewContainer;

    private int screenW, screenH;
    private String publicationName;
    private List<List<Page>> articles;
    private List<ScrollView> articleScrollers = new ArrayList<>();
    private List<RelativeLayout> containers = new ArrayList<>();
    private List<List<PageImageView>> images = new ArrayList<>();
    private List<List<View>> contents = new ArrayList<>();
    private Map<View, Page> pageOfContent = new HashMap<>();
    private Set<View> rendered = new HashSet<>();
    private HorizontalScrollView articleScroller;
    private int currentArticle = -1, currentPage = -1;
    private boolean resumed;
    private ProgressDialog barDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ReaderApplication.readeractivity = this;

        Intent intent = getIntent();
        String appPath = intent.getStringExtra("appPath");
        boolean fromAssets = "magazine".equals(intent.getStringExtra("appType")) && appPath == null;
        ReaderApplication.appType = fromAssets ? Publication.Type.magazine : Publication.Type.kiosk;
        File folder = null;
        if (!fromAssets && appPath != null) {
            folder = appPath.startsWith("/") ? new File(appPath)
                    : new File(FileLocator.getPathForUrl("", this, 0, 0, 0, false), appPath + "/publication");
            FileLocator.publicationFolder = folder;
        }

        if ("pdf".equals(intent.getStringExtra("fileType")) && folder != null) {
            Intent pdf = new Intent(this, PdfActivity.class);
            pdf.putExtra("path", new File(folder, "publication.pdf").getPath());
            pdf.putExtra("pdfPassword", intent.getStringExtra("filePassword"));
            pdf.putExtra("pdfName", intent.getStringExtra("productTitle"));
            startActivity(pdf);
            finish();
            return;
        }

        Publication publication;
        try {
            InputStream in = fromAssets ? getAssets().open("magazine/publication.json")
                    : new FileInputStream(new File(folder, "publication.json"));
            publication = new Publication(new JSONObject(IOUtils.toString(in, "UTF-8")));
            in.close();
        } catch (Exception e) {
            TMLog.e(getClass(), "Cannot read the publication of " + appPath, e);
            finish();
            return;
        }
        articles = publication.getArticles();
        // the identifier, or "magazine"
        publicationName = appPath == null ? "magazine" : new File(appPath).getName().replaceFirst("^\\.", "");
        Analytics.initAnalytics(this);

        KioskUtil.setOrientationAndWidthHeight(this);
        screenW = (int) ReaderApplication.width;
        screenH = (int) ReaderApplication.height;
        float scale = (float) Math.min(screenW / publication.getWidth(), screenH / publication.getHeight());
        ReaderApplication.scale = scale;
        ReaderApplication.offsetX = (float) (screenW - publication.getWidth() * scale) / 2;
        ReaderApplication.offsetY = (float) (screenH - publication.getHeight() * scale) / 2;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        articleScroller = new ArticleScroller();
        LinearLayout row = new LinearLayout(this);
        articleScroller.addView(row);
        for (int a = 0; a < articles.size(); a++) {
            List<Page> pages = articles.get(a);
            ScrollView scroller = new PageScroller();
            RelativeLayout container = new RelativeLayout(this);
            container.setMinimumHeight(pages.size() * screenH);
            scroller.addView(container, new FrameLayout.LayoutParams(screenW, pages.size() * screenH));
            row.addView(scroller, new LinearLayout.LayoutParams(screenW, screenH));
            articleScrollers.add(scroller);
            containers.add(container);
            List<PageImageView> pageImages = new ArrayList<>();
            List<View> pageContents = new ArrayList<>();
            for (int p = 0; p < pages.size(); p++) {
                Page page = pages.get(p);
                int w = Math.round((float) page.getWidth() * scale);
                int h = Math.round((float) page.getHeight() * scale);
                RelativeLayout holder = container;
                int x = (screenW - w) / 2, y = p * screenH + (screenH - h) / 2;
                View content;
                if (h > screenH) {
                    ScrollView pageScroller = new ScrollView(this);
                    pageScroller.setNestedScrollingEnabled(true);
                    holder = new RelativeLayout(this);
                    pageScroller.addView(holder, new FrameLayout.LayoutParams(screenW, h));
                    container.addView(pageScroller, getRelativeParam(0, p * screenH, screenW, screenH, false));
                    y = 0;
                    content = new LongpageInteractiveContainer(this, page);
                } else {
                    content = new PageInteractiveContent(this, page, a, p);
                }
                PageImageView image = new PageImageView(this, page);
                holder.addView(image, getRelativeParam(x, y, w, h, false));
                holder.addView(content, getRelativeParam(x, y, w, h, false));
                pageImages.add(image);
                pageContents.add(content);
                pageOfContent.put(content, page);
            }
            images.add(pageImages);
            contents.add(pageContents);
        }
        root.addView(articleScroller, new FrameLayout.LayoutParams(screenW, screenH));
        mCustomViewContainer = new FrameLayout(this);
        mCustomViewContainer.setBackgroundColor(Color.BLACK);
        mCustomViewContainer.setVisibility(View.GONE);
        root.addView(mCustomViewContainer, new FrameLayout.LayoutParams(screenW, screenH));
        setContentView(root);
        showPage(0, 0);
    }

    // the screen a scroller settles on when let go: a fifth of a screen away from the start turns it
    private static int settle(int start, int position, int size) {
        float at = position / (float) size;
        return at > start + 0.2f ? start + 1 : at < start - 0.2f ? start - 1 : start;
    }

    private class ArticleScroller extends HorizontalScrollView {
        private int start;

        ArticleScroller() {
            super(TwixlReaderAndroidActivity.this);
            setHorizontalScrollBarEnabled(false);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) start = Math.round(getScrollX() / (float) screenW);
            boolean handled = super.dispatchTouchEvent(ev);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                smoothScrollTo(settle(start, getScrollX(), screenW) * screenW, 0);
            }
            return handled;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            scrolled();
        }
    }

    private class PageScroller extends ScrollView {
        private int start;

        PageScroller() {
            super(TwixlReaderAndroidActivity.this);
            setVerticalScrollBarEnabled(false);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) start = Math.round(getScrollY() / (float) screenH);
            boolean handled = super.dispatchTouchEvent(ev);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                smoothScrollTo(0, settle(start, getScrollY(), screenH) * screenH);
            }
            return handled;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            scrolled();
        }
    }

    private int pageShown(int article) {
        return Math.round(articleScrollers.get(article).getScrollY() / (float) screenH);
    }

    private void scrolled() {
        int article = Math.max(0, Math.min(articles.size() - 1, Math.round(articleScroller.getScrollX() / (float) screenW)));
        int page = Math.max(0, Math.min(articles.get(article).size() - 1, pageShown(article)));
        showPage(article, page);
    }

    /**
     * Makes a page the current one: renders it and its neighbours (the pages above and below,
     * the pages shown in the articles left and right), cleans up the others and moves autoplay.
     */
    private void showPage(int article, int page) {
        if (article == currentArticle && page == currentPage) return;
        if (resumed && currentArticle >= 0) stopAutoPlay(contents.get(currentArticle).get(currentPage));
        currentArticle = article;
        currentPage = page;
        ReaderApplication.currentPagePosition = page;
        Analytics.trackPageView(true, new String[]{publicationName, "" + (article + 1), articles.get(article).get(page).getNumber()});
        for (int a = 0; a < articles.size(); a++) {
            for (int p = 0; p < articles.get(a).size(); p++) {
                boolean near = a == article ? Math.abs(p - page) <= 1 : Math.abs(a - article) == 1 && p == pageShown(a);
                View content = contents.get(a).get(p);
                if (near && !rendered.contains(content)) {
                    images.get(a).get(p).render(null);
                    if (content instanceof PageInteractiveContent) ((PageInteractiveContent) content).render();
                    else ((LongpageInteractiveContainer) content).render();
                    listenToButtons(content);
                    rendered.add(content);
                } else if (!near && rendered.contains(content)) {
                    cleanUp(content);
                    images.get(a).get(p).reset();
                    rendered.remove(content);
                }
            }
        }
        if (resumed) runAutoPlay(contents.get(article).get(page));
    }

    private void listenToButtons(View v) {
        if (v instanceof UIButton) {
            v.setOnClickListener(this);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) listenToButtons(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void runAutoPlay(View content) {
        if (content instanceof PageInteractiveContent) ((PageInteractiveContent) content).runAutoPlay(false);
        else ((LongpageInteractiveContainer) content).runAutoPlay(false);
    }

    private static void stopAutoPlay(View content) {
        if (content instanceof PageInteractiveContent) ((PageInteractiveContent) content).stopAutoPlay();
        else ((LongpageInteractiveContainer) content).stopAutoPlay();
    }

    private static void cleanUp(View content) {
        if (content instanceof PageInteractiveContent) ((PageInteractiveContent) content).cleanUp();
        else ((LongpageInteractiveContainer) content).cleanup();
    }

    // the button whose normal image is this tag, on the page, in its scrollables' contents or its multistates' states;
    // the tag is that button's own string, so buttons sharing an image are told apart by identity
    private static TMButton findButton(Page page, Object normal) {
        List<Page> inner = new ArrayList<>();
        for (TMButton b : page.getButtons()) if (b.getNormal() == normal) return b;
        for (Scrollable s : page.getScrollables()) inner.add(s.getContent());
        for (Multistate m : page.getMultistates()) inner.addAll(m.getStates());
        for (Page p : inner) {
            TMButton b = findButton(p, normal);
            if (b != null) return b;
        }
        return null;
    }

    /**
     * A close view closes the popup it sits in; a button toggles its image and acts on the movie
     * its action names.
     */
    @Override
    public void onClick(View v) {
        if ("closeview".equals(v.getTag())) {
            View popup = (View) v.getParent();
            ((ViewGroup) popup.getParent()).removeView(popup);
        } else if (v instanceof UIButton) {
            ((UIButton) v).toggle();
            View pageContent = null;
            for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
                if (pageOfContent.containsKey(p)) pageContent = (View) p;
            }
            TMButton button = pageContent == null ? null : findButton(pageOfContent.get(pageContent), v.getTag());
            Action action = button == null ? null : button.getAction();
            if (action != null) {
                if (pageContent instanceof PageInteractiveContent) ((PageInteractiveContent) pageContent).checkForMovieActions(action);
                else ((LongpageInteractiveContainer) pageContent).checkForMovieActions(action);
            }
        }
    }

    /**
     * Layout params placing a view at x, y with size w x h; with keepOnScreen the view is cut to
     * the screen, as a page one screen high shows nothing beyond it.
     */
    public RelativeLayout.LayoutParams getRelativeParam(int x, int y, int w, int h, boolean keepOnScreen) {
        if (keepOnScreen) {
            w = Math.min(w, (int) ReaderApplication.width - x);
            h = Math.min(h, (int) ReaderApplication.height - y);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.setMargins(x, y, 0, 0);
        return lp;
    }

    public RelativeLayout getInteractiveContainer() {
        return currentArticle < 0 ? null : containers.get(currentArticle);
    }

    public void sendMessageBack(String type, String value) {
        TMLog.i(getClass(), type + ": " + value);
    }

    public void launchBarDialog() {
        hideBarDialog();
        barDialog = new ProgressDialog(this);
        barDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        barDialog.setMax(100);
        barDialog.setCancelable(false);
        barDialog.show();
    }

    public void setBarDialogProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (barDialog != null) barDialog.setProgress(progress);
            }
        });
    }

    public void hideBarDialog() {
        if (barDialog != null) barDialog.dismiss();
        barDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (currentArticle >= 0) runAutoPlay(contents.get(currentArticle).get(currentPage));
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (currentArticle >= 0) stopAutoPlay(contents.get(currentArticle).get(currentPage));
    }

    @Override
    protected void onDestroy() {
        hideBarDialog();
        for (View content : rendered) cleanUp(content);
        rendered.clear();
        UISound.release();
        if (ReaderApplication.readeractivity == this) ReaderApplication.readeractivity = null;
        super.onDestroy();
    }
}
