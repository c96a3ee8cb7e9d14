package com.allalin.androidreader.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.allalin.Allalin;

import java.io.File;
import java.util.HashMap;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/*
	Task for downloading Pdf's
 */
public class DownloadPdfTask extends AsyncTask<Void, Integer, Void> {

	private TwixlReaderAndroidActivity activity;
	private String urlString;
	private File destinationFile;
	private boolean isRunning;

	// map that holds all the running tasks (urls of active downloads)
	private static HashMap<String,DownloadPdfTask> runningTasks = new HashMap<>();

	/**
	 * True from executeToPool until onPostExecute removes the entry. Lookup is by the exact URL
	 * string.
	 */
	public static boolean tasksRunning(String url) {
		// are there any running dowmload tasks
		return (runningTasks.containsKey(url));
	}

	public DownloadPdfTask(TwixlReaderAndroidActivity activity, String url) {
		this.activity = activity;
		this.urlString = url;
	}

	@Override
	protected Void doInBackground(Void... params) {

		try {
			TMLog.i(getClass(),"Opening URL: " + urlString);

			// get the name of the PDF file
			String pdfFileName =  Uri.decode( Allalin.fileBaseName(urlString));

			// prepare the pdf directory and create the file
			File pdfFolder = FileLocator.getPdfPath();
			// The folder must exist first, or createNewFile throws and the download is abandoned.
			pdfFolder.mkdirs();
			destinationFile = FileLocator.getPathForPdf(pdfFileName);
			destinationFile.createNewFile();

			// download the file
			OkHttpClient client = new OkHttpClient();
    		Request request = Util.getRequest(urlString);

			Response response = client.newCall(request).execute();
			ResponseBody body = response.body();

			try {
				if (response.isSuccessful()) {

					long contentLength = body.contentLength();
					BufferedSource source = body.source();

					BufferedSink sink = Okio.buffer(Okio.sink(destinationFile));
					Buffer sinkBuffer = sink.buffer();

					try {
						long totalBytesRead = 0;
						int bufferSize = 8 * 1024;
						// Each read moves up to 8 KiB into the sink's buffer, and emit writes it to
						// the file right away, so memory use stays bounded.
						for (long bytesRead; (bytesRead = source.read(sinkBuffer, bufferSize)) != -1; ) {
							sink.emit();
							totalBytesRead += bytesRead;
							// Multiplying before dividing keeps integer division from truncating.
							// 4096 of 8192 bytes gives 4096*100/8192 = 50, whereas dividing first
							// would give 0. An unknown length (-1) shows no progress.
							if (contentLength > 0) {
								int progress = (int) ((totalBytesRead * 100) / contentLength);
								updateProgress(progress);
							}
						}

						sink.flush();
					} finally {
						sink.close();
					}

				} else {
					TMLog.e(getClass(),"Error while downloading the PDF file: " + response.message());
					// no file is left behind, so the viewer is not opened on it
					destinationFile.delete();
					destinationFile = null;
				}
			} finally {
				body.close();
			}

		} catch (Exception e) {
			TMLog.e(getClass(),"Error while downloading the PDF file: " + urlString + ", error: " + e);
			if (destinationFile != null) destinationFile.delete();
			destinationFile = null;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread. Clearing the URL lets a later click open or download the file
		// again. A failed download (no file) opens nothing.
		runningTasks.remove(urlString);
		activity.hideBarDialog();
		ActivityLauncher.launchPdfViewer(activity, destinationFile);

	}

	private void updateProgress(int progress) {
		// update the UI with the download's progress [0..100]
		activity.setBarDialogProgress(progress);
	}

	/**
	 * The task is started and then its URL is recorded, so tasksRunning reports it until
	 * onPostExecute.
	 */
	public void executeToPool() {
		TMLog.ed(getClass(),"executeToPool");

		if (ReaderApplication.isKindleFire) {
			this.execute();
		} else {
			this.executeOnExecutor(THREAD_POOL_EXECUTOR);
		}

		// add the task to the list of running tasks
		runningTasks.put(urlString,this);
	}
}
