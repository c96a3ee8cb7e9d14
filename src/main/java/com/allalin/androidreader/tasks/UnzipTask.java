/*
 * Extracts a zip archive into a destination folder on a background AsyncTask, showing progress in
 * a system notification and, when the views exist, on the landing screen's progress bar and text.
 * unzip() starts the inner task, onPreExecute finds the views and posts the notification,
 * doInBackground extracts and reports progress, and onPostExecute hands the Boolean outcome to
 * Observers. Observers therefore need to be registered before the task finishes, or they miss the
 * result.
 */
package com.allalin.androidreader.tasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.androidreader.LandingActivity;
import com.allalin.androidreader.R;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.kits.TwixlZip;
import com.allalin.allalin.Allalin;

import java.io.File;
import java.util.Observable;

public class UnzipTask extends Observable {
	private String mFileName;
	private File mFilePath;
	private File mDestinationPath;
	NotificationManager mNotificationManager;
	NotificationCompat.Builder mBuilder;
	private LandingActivity activity = null;
	Context mContext;

	/**
	 * The notification is created, updated and cancelled under this one id, so every call replaces
	 * the same notification.
	 */
	int notification_id = 789456;

	private static final int REFRESH_INTERVAL = 500;

	/**
	 * activity must not be null here, since its application context is read at once.
	 */
	public UnzipTask(String fileName, File filePath, File destinationPath, LandingActivity activity) {
		mFileName = fileName;
		mFilePath = filePath;
		mDestinationPath = destinationPath;
		this.activity = activity;
		mContext = activity.getApplicationContext();
	}

	public void unzip() {
		TMLog.ed(getClass(),"unzip");
		// The archive comes first and the destination second; doInBackground reads them in that
		// order as params[0] and params[1].
		new UnZipTask().execute(new File(mFilePath, mFileName), mDestinationPath);
	}

	private class UnZipTask extends AsyncTask<File, Integer, Boolean> {
		ProgressBar progressbar;
		TextView tvProgress;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			TMLog.i(getClass(),"Extracting obb file: " + mFileName);
			TMLog.i(getClass(),"          File path: " + mFilePath);
			TMLog.i(getClass(),"   Destination path: " + mDestinationPath);

			if (activity != null) {
				progressbar = (ProgressBar) activity.findViewById(R.id.copybar);
				tvProgress = (TextView) activity.findViewById(R.id.tvProgress);
			}

			createNotification();

		}

		private void createNotification() {
			TMLog.ed(getClass(),"createNotification");

			// initiate the notification builder
			mBuilder = new NotificationCompat.Builder(mContext);
			PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
			mBuilder.setContentIntent(pIntent);

			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

			mBuilder.setContentTitle("Unzipping the publication");
			mBuilder.setContentText("Copying the content to the SD Card");

			mBuilder.setSmallIcon(R.drawable.app_icon);

			// Displays the notification for the first time.
			mNotificationManager.notify(notification_id, mBuilder.build());
		}

		@Override
		protected Boolean doInBackground(File... params) {
			File filePath = params[0];
			File destinationPath = params[1];
			// This marker exists only while extraction runs. Both the success and the failure path
			// delete it, so one left behind means extraction never reached either path.
			final File finishFile = new File(destinationPath, "finishfile");

			try {

				TMLog.i(getClass(),"Unzipping: " + filePath);

				if (!destinationPath.exists())
					destinationPath.mkdirs();

				// It is created before any entry is written, so it covers the whole extraction.
				finishFile.createNewFile();

				final String beforeTitle = "Extracting Publication... (" + Allalin.formatFileSize(filePath.length()) + ")";

				// notification rebuild
				mBuilder.setContentTitle(beforeTitle);
					// doInBackground runs off the UI thread, so the text view is updated by
					// posting to the main looper instead of being set directly.
					if (tvProgress != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							tvProgress.setText(beforeTitle);
						}
					}
					);
				}

				TwixlZip.extractAllFiles(filePath.getAbsolutePath(), destinationPath.getAbsolutePath(), "", new TwixlZip.TwixlUnzipProgressListener() {
					@Override
					public void onProgress(int current, int max) {
						// Only current is passed on; onProgressUpdate always uses 100 as the bar's
						// maximum.
						publishProgress(current);
					}

				});

				finishFile.delete();

				// The notification is cleared on both the success and the error path.
				clearNotifications();

			} catch (Exception e) {
				TMLog.e(getClass(),"Error while extracting file " + filePath + ": " + e);
				clearNotifications();
				if (finishFile.exists()) {
					finishFile.delete();
				}

				return false;
			}

			return true;
		}




		private void clearNotifications() {
			TMLog.ed(getClass(),"clearNotifications");

			if(mBuilder != null && mNotificationManager != null) {
				// When the loop is finished, updates the notification
				mBuilder.setContentTitle("Publication unzipping done.");
				// Removes the progress bar mBuilder.
				mBuilder.setProgress(0, 0, false);
				// The final state is posted and then cancelled straight away, so it leaves no
				// notification behind.
				mNotificationManager.notify(notification_id, mBuilder.build());
				// Cancel it
				mNotificationManager.cancel(notification_id);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			RelativeLayout rlCopy = null;
			if (activity != null) {
				rlCopy = (RelativeLayout) activity.findViewById(R.id.rlCopyLayout);
			}

			// Sets the progress indicator completion percentage
			if (mBuilder != null) {
				mBuilder.setProgress(100, values[0], false);
				mNotificationManager.notify(notification_id, mBuilder.build());
			}

			if (progressbar != null) {
				// progressbar is set only when activity was non-null in onPreExecute, so rlCopy
				// has been looked up whenever this line runs.
				progressbar = (ProgressBar) rlCopy.findViewById(R.id.copybar);
				progressbar.setProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Observable ignores notifyObservers unless setChanged was called first. Observers get
			// the result, false when the extraction failed.
			setChanged();
			notifyObservers(result);
		}
	}
}
