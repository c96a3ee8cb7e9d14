/*
 * Sends a single report of one download to the server's log-purchase endpoint in the background:
 * the download id, the elapsed time and an error message. All three values are fixed by the
 * constructor, and the execute parameters are not read. Any exception is logged and the report is
 * dropped without a retry.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.util.HashMap;
import java.util.Map;

public class DownloadSpeedReportingTask extends AsyncTask<Long, Void, Void> {

    protected final String downloadId;
    private final Long downloadTime;
    private final int errorCode;

    public DownloadSpeedReportingTask(Context context, String downloadId, Long downloadTime, int errorCode) {
        super();

        this.downloadId = downloadId;
        this.downloadTime = downloadTime;
        this.errorCode = errorCode;
    }

    @Override
    protected Void doInBackground(Long... params) {
        String reqUrl = PlistProperties.getServerUrl() + "log-purchase";

        try {

            Map<String, String> nameValuePairs = new HashMap<String, String>();
            nameValuePairs.put("download_id", this.downloadId);
            nameValuePairs.put("elapsed", String.valueOf(this.downloadTime));
            // An error code of 0 sends an empty error field; any other code sends the message
            // ErrorCodes gives for it.
            nameValuePairs.put("error", (this.errorCode == 0) ? "" : ErrorCodes.getMessage(this.errorCode));

            TMLog.i(getClass(), "log-purchase" + nameValuePairs.toString());

            OkHttpClient client = new OkHttpClient();
            Request request = KioskUtil.postRequest(reqUrl, nameValuePairs);
            // The response content is not needed; closing the body releases the connection.
            client.newCall(request).execute().body().close();
        } catch (Exception e) {
            TMLog.e(getClass(), e);
        }
        return null;
    }

}
