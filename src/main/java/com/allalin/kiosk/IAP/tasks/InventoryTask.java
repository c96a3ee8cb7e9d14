/*
 * Posts device, app and entitlement details to the server's "content" endpoint on a background
 * thread, then parses the JSON reply into the protected fields: store texts, categories, products,
 * subscriptions and their identifier lists. doInBackground builds and sends the request and passes
 * a successful body to parseResult, which fills the fields and may store a new entitlements token
 * through KioskUtil for later requests to send. Results live only in fields, since the AsyncTask
 * result is always null, and failures are recorded in the instance flag success and the static
 * error_code.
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
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.utils.DebugUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the inventory from twixl back end
 *
 */
public class InventoryTask extends AsyncTask<Void, Void, Void> {
    
    private String TAG = InventoryTask.class.getName();
    protected Context mContext;
    protected ArrayList<Product> iProducts;
    protected ArrayList<Subscription> iSubscriptions;
    protected ArrayList<String> iCategories;
    protected String iSupportEmail;
    protected String iStoreTitle;
    protected String iCategoriesDownloadTitle;
    protected String iPrivacyPolicyButtonTitle;
    protected String iPrivacyPolicyUrl;
    protected String iErrorMessage ;
    protected ArrayList<String> iSkuListProducts ;
    protected ArrayList<String> iSkuListSubscriptions ;
    /**
     * Static, so every instance shares one value; it is set only on failure and never reset here,
     * so after a successful run it still holds the code from an earlier failure.
     */
    public static int error_code;
    protected boolean success = false;

    
    /**
     * Every collection and string starts empty, so a reply that lacks an optional key leaves "" or
     * an empty list rather than null.
     */
    public InventoryTask(Context context) {
        
        this.iProducts = new ArrayList<Product>();
        this.iSubscriptions = new ArrayList<Subscription>();
        this.iCategories = new ArrayList<String>();
        this.iSupportEmail = "";
        this.iStoreTitle = "";
        this.iCategoriesDownloadTitle = "";
        this.iPrivacyPolicyButtonTitle = "";
        this.iPrivacyPolicyUrl = "";
        this.iErrorMessage = "";
        this.iSkuListProducts = new ArrayList<String>();
        this.iSkuListSubscriptions = new ArrayList<String>();
        mContext = context;
    }
    
    @Override
    protected Void doInBackground(Void... arg0) {
        TMLog.i(getClass(), "Get inventory from Twixl Back end");
        
        // JSONException is caught before Exception because it is a subclass and the reverse order
        // would not compile; JSON problems give error_code 15, and anything else, such as network
        // I/O failures, gives 13.
        try {
            
                Map<String, String> nameValuePairs = new HashMap<String, String>();
                nameValuePairs.put("app_key", PlistProperties.getAppKey());
                nameValuePairs.put("uuid", DeviceUtil.getUUID(mContext));
                nameValuePairs.put("type", DeviceUtil.getDeviceType());
                // %d only accepts integral values, so getInstallDate must return an integer type
                // or String.format throws, which ends in the generic catch with code 13.
                nameValuePairs.put("install_date", String.format("%d", KioskUtil.getInstallDate(mContext)));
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
                // The selected category comes from the static KioskLocation.kioskActivity, and
                // parseResult reads it again to filter issues.
                nameValuePairs.put("category", KioskUtil.getSelectedCategory(KioskLocation.kioskActivity));
                nameValuePairs.put("supported_formats", "pdf,jpg");
                TMLog.i(getClass(), "content" +nameValuePairs.keySet().toString());
                OkHttpClient client = new OkHttpClient();
                Request request = KioskUtil.postRequest(PlistProperties.getServerUrl() + "content", nameValuePairs);
                Response response = client.newCall(request).execute();
                // isSuccessful is true only for 2xx status codes.
                if (response.isSuccessful()) {
                    JSONObject json_result =new JSONObject(response.body().string());
                    success = parseResult(json_result);
                } else {
                    // Error bodies are parsed as JSON too; if a non-2xx body is not JSON, the
                    // JSONException branch sets code 15 instead of 7.
                    JSONObject jObject = new JSONObject(response.body().string());
                    if (jObject.has("error")){
                        TMLog.e(getClass(), "HttpHostConnectException" + jObject.getString("error"));
                    }
                    else
                        TMLog.e(getClass(), "HttpHostConnectException" + response.message());
                    success = false;
                    error_code = 7;
                }
        } catch (JSONException e) {
            TMLog.e(getClass(), "JsonException", e);
            success = false;
            error_code = 15;
        }  catch (Exception e) {
            TMLog.e(getClass(), "Exception", e);
            success = false;
            error_code = 13;
        }
        return null;
    }
    
    /**
     * Returns false, with nothing else stored, when the reply carries "error" or
     * "entitlements_error", because those checks run before any field is written. "issues" is
     * required: if it is missing, getJSONArray throws and the method returns false with code 15,
     * though metadata read earlier stays set.
     */
    private boolean parseResult(JSONObject result) {
        
        try {
            TMLog.i(InventoryTask.class, "Inventory result:", result);
            if (result.has("error")) {
                iErrorMessage = result.getString("error");
                inventoryErrorHandling(iErrorMessage);
                TMLog.e(InventoryTask.class, "Error parsing " + iErrorMessage);
                return false;
            }
            if (result.has("entitlements_error")) {
                iErrorMessage = result.getString("entitlements_error");
                inventoryErrorHandling(iErrorMessage);
                TMLog.e(InventoryTask.class, "entitlements_error: " + iErrorMessage);
                return false;
            }
            if (result.has("support_email")) {
                iSupportEmail = result.getString("support_email");
            }
            if (result.has("privacy_policy_button_title")) {
                iPrivacyPolicyButtonTitle = result.getString("privacy_policy_button_title");
            }
            if (result.has("privacy_policy_url")) {
                iPrivacyPolicyUrl = result.getString("privacy_policy_url");
            }
            if (result.has("store_title")) {
                iStoreTitle = result.getString("store_title");
            }
            // Clearing first makes a reply with categories replace the list rather than extend it;
            // a reply without the key keeps the previous list.
            if (result.has("categories")) {
                iCategories.clear();
                JSONArray categories = result.getJSONArray("categories");
                for (int i = 0; i < categories.length(); i++) {
                    iCategories.add(categories.getString(i));
                }
            }
            
            if (result.has("categories_downloaded_title")) {
                iCategoriesDownloadTitle = result.getString("categories_downloaded_title");
            }
            if (result.has("entitlements")) {
                JSONObject entitlements = result.getJSONObject("entitlements");
                if (entitlements.has("token")) {
                    KioskUtil.setEntitlementsToken(mContext, entitlements.getString("token"));
                }
            }
            // With no categories, selectedCategory stays null and the filter below keeps every
            // issue.
            String selectedCategory = null;
            if (iCategories.size() > 0) {
                selectedCategory = KioskUtil.getSelectedCategory(KioskLocation.kioskActivity);
            }
            
            JSONArray issues = result.getJSONArray("issues");
            // Walks from last to first and inserts each kept product at index 0, so iProducts ends
            // up in JSON order, with iSkuListProducts holding the matching identifier at each
            // index.
            for (int i = issues.length() - 1; i >= 0; i--) {
                JSONObject r = issues.getJSONObject(i);
                Product prod = new Product(r);
                // An issue is dropped only when the selected category equals the downloaded title,
                // ignoring case, and the product is not downloaded. For example, with the title
                // "Downloaded" and the selection "downloaded", only downloaded products are kept;
                // with the selection "News", all are kept.
                if ((selectedCategory == null || selectedCategory.isEmpty()) || !selectedCategory.equalsIgnoreCase(iCategoriesDownloadTitle)
                        || prod.downloaded()) {
                    iProducts.add(0, prod); // add backwards to preserve order
                    iSkuListProducts.add(0, prod.getIdentifier());
                }
            }
            
            if (iSubscriptions != null)
                iSubscriptions.clear();
            
            if (result.has("durations")) {
                JSONArray durations = result.getJSONArray("durations");
                for (int i = 0; i < durations.length(); i++) {
                    JSONObject duration = durations.getJSONObject(i);
                    // Each duration gets its own try, so one malformed entry is logged and skipped
                    // while the rest are still added.
                    try {
                        Subscription s = new Subscription(duration);
                        // Each subscription and its identifier both go to index 0, keeping the two
                        // lists aligned position for position.
                        iSubscriptions.add(0, s); // add backwards to preserve
                        // order
                        iSkuListSubscriptions.add(0, s.getIdentifier());
                    } catch (Exception e) {
                        TMLog.e(InventoryTask.class, e);
                    }
                }
            }
            
            // In debug mode a static entry using the reserved Play Billing test SKU
            // "android.test.purchased" is added after the server's durations.
            if (DebugUtil.isDebugMode()) {
                Subscription s = new Subscription();
                s.setDescription("Test subscription - static");
                s.setDuration(0);
                s.setIdentifier("android.test.purchased");
                s.setName("android.test.purchased");
                iSubscriptions.add(s);
                iSkuListSubscriptions.add(0, s.getIdentifier());
            }
        } catch (JSONException e) {
            error_code = 15;
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * The checks are independent ifs on substrings, so a later match overrides an earlier one. For
     * example, "invalid uuid type" sets 4 and then 12, leaving 12. A message with no match leaves
     * error_code unchanged.
     */
    private static void inventoryErrorHandling(String message) {
        if (message.contains("app_key")) {
            error_code = 3;
        }
        if (message.contains("uuid")) {
            error_code = 4;
        }
        if (message.contains("type")) {
            error_code = 12;
        }
        if (message.contains("This app requires a publication-based app on the Twixl Distribution Platform")){
            error_code = 17;
        }
    }
    
}
