/*
 * Sends a purchase receipt for one subscription identifier, along with device, app and entitlement
 * details, to the server's "subscribe" endpoint on a background thread. The outcome is kept only
 * in the instance flag success and the static error_code, which are both reset at the start of
 * each run. The class defines no onPostExecute, so callers must read these fields after the task
 * finishes.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/***
 * Sends a subscription to twixl back-end.
 * 
 * 
 */
public class SubscriptionTask extends AsyncTask<Void, Void, Void> {

	private final String TAG = SubscriptionTask.class.getName();
	protected boolean success = false;
	/**
	 * Static, so all instances share it; a run started later resets it to 0 for every reader.
	 */
	protected static int error_code;
	private Context mContext;
	private String mIdentifier;
	private String mJsonPurchaseReceipt;

	public SubscriptionTask(Context c, String identifier, String json_receipt) {
		this.mContext = c;
		this.mIdentifier = identifier;
		this.mJsonPurchaseReceipt = json_receipt;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		TMLog.d(getClass(), "Register subscription " + mIdentifier);
		String url = PlistProperties.getServerUrl() + "subscribe";
		success = true;
		error_code = 0;
		try {
			Map<String, String> nameValuePairs = new HashMap<String, String>();
			nameValuePairs.put("app_key", PlistProperties.getAppKey());
			nameValuePairs.put("uuid", DeviceUtil.getUUID(mContext));
			nameValuePairs.put("install_date",
					String.format("%d", KioskUtil.getInstallDate(mContext)));
			nameValuePairs.put("id", mIdentifier);
			nameValuePairs.put("type", DeviceUtil.getDeviceType());
			// The receipt string is sent unchanged as passed to the constructor.
			nameValuePairs.put("receipt", mJsonPurchaseReceipt);
			nameValuePairs.put("device_model", DeviceUtil.getDeviceModel());
			nameValuePairs.put("entitlement_url", PlistProperties.getEntitlementsUrl());
			nameValuePairs.put("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle());
			nameValuePairs.put("entitlement_token", KioskUtil.getEntitlementsToken(mContext));
			nameValuePairs.put("os_version", android.os.Build.VERSION.SDK_INT + "");
			nameValuePairs.put("app_version", PlistProperties.getAppVersion());
			nameValuePairs.put("twixl_version", PlistProperties.getTwixlPublisherVersion());
			nameValuePairs.put("twixl_build", PlistProperties.getTwixlPublisherBuild());
			nameValuePairs.put("screen_width", ReaderApplication.getScreenWidth() + "");
			nameValuePairs.put("screen_height", ReaderApplication.getScreenHeight() + "");
			nameValuePairs.put("supported_formats", "pdf,jpg");
			TMLog.i(getClass(), "subscribe " + nameValuePairs.keySet().toString());
			OkHttpClient client = new OkHttpClient();
			Request request = KioskUtil.postRequest(url, nameValuePairs);
			Response response = client.newCall(request).execute();

			// On a non-2xx status the body is parsed as JSON only to log the server's "error"
			// text; a body that is not JSON throws and ends in the catch with code 9 rather than
			// 7.
			if (!response.isSuccessful()) {
				JSONObject jObject = new JSONObject(response.body().string());
				if (jObject.has("error"))
					TMLog.e(getClass(),"Download task error " + jObject.getString("error"));
				else
					TMLog.e(getClass(),"Download task error " + response.message());
				success = false;
				error_code = 7;
			} else {
				// A 2xx status counts as success without reading the body.
				TMLog.d(getClass(), "Unzipping is done");
			}
		} catch (Exception e) {
			success = false;
			error_code = 9;
		}
		return null;
	}

}
