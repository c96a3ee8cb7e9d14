/*
 * Decides at launch which screen opens and then finishes itself, so Back does not return here. An
 * already extracted publication wins, then an expansion archive, which is unzipped by UnzipTask
 * with this activity observing it. After that comes a publication in the assets, and otherwise the
 * kiosk.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.tasks.UnzipTask;
import com.allalin.kiosk.KioskActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * The launcher. A magazine app carries its own publication: an expansion archive in the obb folder
 * is extracted once into the app's files and read from there, a publication under assets/magazine/
 * is read from the assets. Any other app is a kiosk.
 */
public class LandingActivity extends Activity implements Observer {

    /**
     * <files>/magazine, both the unzip target and the appPath handed to the reader.
     */
    private File destination;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        destination = new File(getFilesDir(), "magazine");

        // Checked before looking for an archive, so an archive is unzipped only once.
        if (isExtracted()) {
            openExtracted();
            return;
        }
        File archive = findArchive();
        if (archive != null) {
            TMLog.i(getClass(), "Extracting the expansion archive " + archive);
            UnzipTask task = new UnzipTask(archive.getName(), archive.getParentFile(), destination, this);
            task.addObserver(this);
            // Completion arrives in update(); until then the layout's progress view stays on
            // screen.
            task.unzip();
        } else if (hasAssetPublication()) {
            ReaderApplication.appType = Publication.Type.magazine;
            Intent intent = new Intent(this, TwixlReaderAndroidActivity.class);
            intent.putExtra("appType", "magazine");
            startActivity(intent);
            finish();
        } else {
            startActivity(new Intent(this, KioskActivity.class));
            finish();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Success needs both a true result and a check of the files on disk, so a task that
        // reports success without leaving a finished folder still shows the error.
        if (Boolean.TRUE.equals(data) && isExtracted()) {
            openExtracted();
        } else {
            // a partial extraction is not taken for a whole one at the next start
            new File(destination, "publication.json").delete();
            ((TextView) findViewById(R.id.tvProgress)).setText("The publication could not be extracted.");
        }
    }

    private boolean isExtracted() {
        // Extraction counts as finished only when publication.json exists and no "finishfile" is
        // left in the folder.
        return new File(destination, "publication.json").exists() && !new File(destination, "finishfile").exists();
    }

    private void openExtracted() {
        Intent intent = new Intent(this, TwixlReaderAndroidActivity.class);
        intent.putExtra("appType", "magazine");
        intent.putExtra("appPath", destination.getAbsolutePath());
        startActivity(intent);
        finish();
    }

    private File findArchive() {
        File obbDir = getObbDir();
        File[] files = obbDir == null ? null : obbDir.listFiles();
        if (files == null) return null;
        // Sorting makes the choice repeatable when several files match, because the first name in
        // order always wins. The extension test ignores case.
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (f.isFile() && name.endsWith(".obb")) return f;
        }
        return null;
    }

    private boolean hasAssetPublication() {
        try {
            // A missing folder or any failure to list it counts as no asset publication, which
            // leads to the kiosk.
            return Arrays.asList(getAssets().list("magazine")).contains("publication.json");
        } catch (Exception e) {
            return false;
        }
    }
}
