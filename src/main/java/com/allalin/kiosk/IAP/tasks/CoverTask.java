/*
 * Fetches one product's detail cover from the server in the background and stores it as cover.png
 * in the product's hidden thumbnails folder. The caller sets mProduct and mContext before execute,
 * because doInBackground reads both. The request is a POST of device fields to the cover endpoint.
 * On a failed HTTP status it returns before touching any file, so the existing cover stays. On
 * success it removes older thumbnail images, streams the body to disk, drops Picasso's cached copy
 * and records the thumbnail version. Any exception is printed and the partly written cover is
 * deleted.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.picasso.Picasso;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskLocation;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class CoverTask extends AsyncTask<Void, Integer, Void> {

    public final String TAG = CoverTask.class.getName();


    public Product mProduct;

    public ProgressBar pb;

    public Context mContext;

    public CoverTask() {
        super();
    }

    @Override
    protected Void doInBackground(Void... params) {
        File newfile = null;
        try {

            // The identifier is URL-encoded so characters such as spaces or & cannot break the
            // query string.
            String reqUrl = PlistProperties.getServerUrl() + "cover" + "?id=" + getEncodedString(mProduct.identifier)
                    + "&image_type=detail";

            // These fields go to KioskUtil.postRequest with the URL; only the query string carries
            // the product id.
            Map<String, String> nameValuePairs = new HashMap<String, String>();
            nameValuePairs.put("app_key", PlistProperties.getAppKey());
            nameValuePairs.put("uuid", DeviceUtil.getUUID(mContext));
            nameValuePairs.put("type", DeviceUtil.getDeviceType());
            nameValuePairs.put("device_model", DeviceUtil.getDeviceModel());
            nameValuePairs.put("supported_formats", "pdf,jpg");
            // The app key is kept out of the log.
            Map<String, String> loggedPairs = new HashMap<String, String>(nameValuePairs);
            loggedPairs.remove("app_key");
            TMLog.i(getClass(), "cover: " + loggedPairs.toString());

            OkHttpClient client = new OkHttpClient();
            Request request = KioskUtil.postRequest(reqUrl, nameValuePairs);
            Response response = client.newCall(request).execute();

            // The body is closed even on failure to release the connection, and returning here
            // leaves disk state untouched.
            if (!response.isSuccessful()) {
                response.body().close();
                return null;
            }

            // Create the necessary folders.
            mProduct.createAllFolders();

            // The folder name is the identifier prefixed with a dot, under the kiosk root; mkdirs
            // does nothing harmful when the folder already exists.
            File thumbnailPath = new File(KioskLocation.getKioskRootFolder() + "/." + mProduct.identifier + "/thumbnails/");
            thumbnailPath.mkdirs();

            // Older thumbnail images are removed so none of them outlive the cover being replaced.
            if (new File(thumbnailPath.toString() + "/cache_grid.png").exists()) {
                (new File(thumbnailPath.toString() + "/cache_grid.png")).delete();

            }
            if (new File(thumbnailPath.toString() + "/cache_thumbnail.png").exists()) {
                (new File(thumbnailPath.toString() + "/cache_thumbnail.png")).delete();

            }
            if (new File(thumbnailPath.toString() + "/thumbnail.PNG").exists()) {
                (new File(thumbnailPath.toString() + "/thumbnail.PNG")).delete();

            }

            String detailThumbnailPath = thumbnailPath.toString() + "/cover.png";
            newfile = new File(detailThumbnailPath);
            // Okio.sink opens the file for writing from the start, so an existing cover.png is
            // overwritten either way.
            newfile.createNewFile();
            ResponseBody body = response.body();
            BufferedSource source = body.source();
            BufferedSink sink = Okio.buffer(Okio.sink(newfile));

            // At most 8192 bytes are read per pass into the sink's own buffer and emitted to the
            // file, so memory use does not grow with the size of the cover.
            long bufferSize = 8192;

            Buffer output = sink.buffer();
            long bytesRead;
            try {
                // read returns -1 at the end of the stream, which ends the loop.
                while ((bytesRead = source.read(output, bufferSize)) != -1) {
                    sink.emit();
                }
                sink.flush();
            } finally {
                // Both ends are closed even when a read fails; the exception then reaches the
                // outer catch, which deletes the file.
                sink.close();
                source.close();
            }
            // the grid and the detail dialog show the new cover, not the one Picasso keeps
            Picasso.with(mContext).invalidate(newfile);
            // The version is recorded only after the whole cover is on disk.
            handleVersionNumber();
        } catch (Exception e) {
            e.printStackTrace();
            // a cover that broke off is not kept, so the next showing fetches it again
            if (newfile != null) newfile.delete();
        }
        return null;
    }

    /**
     * Form-encodes the part as UTF-8; if encoding throws, the unencoded part is returned instead.
     */
    private String getEncodedString(String urlPart) {
        String encodedPart = urlPart;
        try {
            encodedPart = URLEncoder.encode(urlPart, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
        }
        return encodedPart;
    }

    /**
     * With no thumbnail version recorded yet (empty string), creates an empty file named after the
     * version metadata with a .version suffix in the thumbnail path; otherwise the product updates
     * its own thumbnail version number. A failure to create the file is only printed.
     */
    private void handleVersionNumber ()
    {
        if(mProduct.getDownloadedThumbnailsVersion().equals(""))
        {
            File versionfile = new File(mProduct.getThumbnailPath(), mProduct.getVersionMetadata() + ".version");
            try {
                versionfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            mProduct.updateThumbnailVersionNumber();
        }
    }


}
