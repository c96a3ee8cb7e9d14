/*
 * Runs the store screen. onCreate wires the issue grid, the subscriptions list and the side menu,
 * registers the activity as the in-app purchasing listener, registers the device on a fresh start,
 * and then either asks for sign-in or calls takeoff. takeoff loads the inventory on a background
 * task, and its result refills the shared products and subscriptions lists, refreshes their
 * adapters and rebuilds the menu. Purchases are tracked by request id in two maps, so
 * onPurchaseResponse can find the bought product or subscription, register the receipt with the
 * back end, confirm fulfilment, and then download the issue or reload the store.
 */
package com.allalin.kiosk;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.IAP.tasks.InventoryTask;
import com.allalin.kiosk.IAP.tasks.RegisterDeviceTask;
import com.allalin.kiosk.IAP.tasks.SubscriptionTask;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.adapter.IProductSelectedListener;
import com.allalin.kiosk.adapter.KioskAdapter;
import com.allalin.kiosk.adapter.KioskMenuAdapter;
import com.allalin.kiosk.adapter.SubscriptionsAdapter;
import com.allalin.kiosk.dialogs.DebugDialog;
import com.allalin.kiosk.dialogs.EntitlementsDialog;
import com.allalin.kiosk.dialogs.PublicationDetailDialog;
import com.allalin.kiosk.utils.DebugUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The store: a grid of the inventory's issues, a side menu with the categories and the store's
 * pages, the subscriptions list, and the purchases through the app store's in-app purchasing.
 */
public class KioskActivity extends AppCompatActivity implements IProductSelectedListener,
        KioskMenuAdapter.MenuItemSelectedListener, PurchasingListener {

    /**
     * Public and static, so it can be reached without the activity instance; each onCreate
     * replaces it with the adapter of the newest grid.
     */
    public static KioskAdapter adapter;

    /**
     * Handed by reference to the adapters; inventory results are copied into these lists with
     * clear and addAll, so the adapters keep seeing the same list objects.
     */
    private final ArrayList<Product> products = new ArrayList<Product>();
    private final ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
    /**
     * Pending subscription purchases keyed by purchase request id; an entry is removed when its
     * response arrives, whatever the status. Product purchases are tracked in
     * DownloadHandler.amazonRequestMap instead.
     */
    final HashMap<RequestId, Subscription> subscriptionRequestMap = new HashMap<>();
    /**
     * Replaced wholesale by each inventory result; menuItemSelected uses it to tell category
     * entries from the fixed entries.
     */
    private List<String> categories = new ArrayList<String>();
    private String categoriesDownloadTitle = "";
    private String privacyPolicyTitle = "";
    private String privacyPolicyUrl = "";
    private String supportEmail = "";

    private DrawerLayout drawerLayout;
    private GridView gridView;
    private ListView subscriptionsView;
    private KioskMenuAdapter menuAdapter;
    private SubscriptionsAdapter subscriptionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so the static showGridView can reach this instance.
        KioskLocation.kioskActivity = this;
        setContentView(R.layout.activity_kiosk);
        KioskUtil.setOrientationAndWidthHeight(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.kioskDrawer);
        gridView = (GridView) findViewById(R.id.gvKiosk);
        subscriptionsView = (ListView) findViewById(R.id.lvSubscriptions);

        adapter = new KioskAdapter(this, R.layout.gridcell, products, this);
        gridView.setAdapter(adapter);
        subscriptionsAdapter = new SubscriptionsAdapter(this, R.layout.subscription_cell, R.id.tvSubscriptionTitle, subscriptions);
        subscriptionsView.setAdapter(subscriptionsAdapter);

        RecyclerView menu = (RecyclerView) findViewById(R.id.rvKioskMenu);
        menu.setBackgroundColor(Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(), 1.0));
        menu.setLayoutManager(new LinearLayoutManager(this));
        menuAdapter = new KioskMenuAdapter(this);
        menuAdapter.setForegroundColor(Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1.0));
        menu.setAdapter(menuAdapter);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Registered here so that the responses to later purchase calls come back to
        // onPurchaseResponse.
        PurchasingService.registerListener(getApplicationContext(), this);

        // Only on a fresh start: an activity recreated from saved state, for example after
        // rotation, does not register the device again. A missing push token is sent as empty
        // text.
        if (savedInstanceState == null) {
            String pushToken = PlistProperties.getPushToken();
            new RegisterDeviceTask(pushToken == null ? "" : pushToken, DeviceUtil.getUUID(this),
                    KioskUtil.getInstallDate(this), this, false).execute();
        }

        // Without a stored token, a store that requires entitlements first asks the user to sign
        // in; closing the form runs takeoff().
        if (PlistProperties.isEntitlementsRequired() && KioskUtil.getEntitlementsToken(this).equals("")) {
            EntitlementsDialog.show(this, true);
        } else {
            takeoff();
        }
    }

    /**
     * Loads the inventory from the back end and shows it.
     */
    public void takeoff() {
        // Runs at startup, on every category change and after a subscription purchase; each
        // successful run replaces everything shown.
        new StoreInventoryTask().execute();
    }

    /**
     * An inner class, so its result handler can write the activity's fields; success and the
     * i-prefixed values are read from the InventoryTask base.
     */
    private class StoreInventoryTask extends InventoryTask {

        StoreInventoryTask() {
            super(KioskActivity.this);
        }

        @Override
        protected void onPostExecute(Void result) {
            // On failure the previous grid, lists and menu stay as they were and only an alert
            // shows. For example, code 9 with the detail "timeout" reads "Could not reach the
            // server (timeout)".
            if (!success) {
                String message = ErrorCodes.getMessage(InventoryTask.error_code);
                if (!TextUtils.isEmpty(iErrorMessage)) {
                    message += " (" + iErrorMessage + ")";
                }
                showMessage(message);
                return;
            }
            setTitle(iStoreTitle);
            ReaderApplication.supportEmail = iSupportEmail;
            supportEmail = iSupportEmail;
            // An empty title from the back end falls back to the built-in privacy policy label.
            privacyPolicyTitle = TextUtils.isEmpty(iPrivacyPolicyButtonTitle) ? getString(R.string.kiosk_menu_privacy_policy) : iPrivacyPolicyButtonTitle;
            privacyPolicyUrl = iPrivacyPolicyUrl;
            categories = iCategories;
            categoriesDownloadTitle = iCategoriesDownloadTitle;

            // Cleared and refilled in place rather than reassigned, because the adapters hold
            // these list objects.
            products.clear();
            products.addAll(iProducts);
            adapter.notifyDataSetChanged();
            subscriptions.clear();
            subscriptions.addAll(iSubscriptions);
            subscriptionsAdapter.notifyDataSetChanged();
            // Done last, because buildMenu reads the new categories, subscriptions and privacy
            // policy fields.
            buildMenu();
        }
    }

    /**
     * The categories (and the downloaded-issues category), then the store's pages.
     */
    private void buildMenu() {
        // Order example: with categories [News, Sport], download title "Downloaded", two
        // subscriptions, no entitlements URL, no privacy URL and debug off, the menu is News,
        // Sport, Downloaded, the subscriptions entry and the report-a-problem entry.
        List<String> items = new ArrayList<String>(categories);
        // The downloaded entry is added only when there are categories and the back end did not
        // already list that title, so it never appears twice.
        if (!categories.isEmpty() && !TextUtils.isEmpty(categoriesDownloadTitle) && !categories.contains(categoriesDownloadTitle)) {
            items.add(categoriesDownloadTitle);
        }
        if (!subscriptions.isEmpty()) {
            items.add(getString(R.string.kiosk_menu_subscriptions));
        }
        if (!TextUtils.isEmpty(PlistProperties.getEntitlementsUrl())) {
            items.add(getString(R.string.kiosk_menu_sign_in));
        }
        if (!TextUtils.isEmpty(privacyPolicyUrl)) {
            items.add(privacyPolicyTitle);
        }
        items.add(getString(R.string.kiosk_menu_report_a_problem));
        if (DebugUtil.isDebugMode()) {
            items.add(getString(R.string.kiosk_menu_debug));
        }
        menuAdapter.setMenuItem(items, this);
    }

    @Override
    public void menuItemSelected(String menuItem) {
        drawerLayout.closeDrawers();
        // Entries are matched by their shown text and categories are checked first, so a category
        // titled like a fixed entry opens the category.
        if (categories.contains(menuItem) || menuItem.equals(categoriesDownloadTitle)) {
            selectCategory(menuItem);
        } else if (menuItem.equals(getString(R.string.kiosk_menu_subscriptions))) {
            gridView.setVisibility(View.GONE);
            subscriptionsView.setVisibility(View.VISIBLE);
        } else if (menuItem.equals(getString(R.string.kiosk_menu_sign_in))) {
            EntitlementsDialog.show(this, false);
        } else if (menuItem.equals(privacyPolicyTitle)) {
            Intent intent = new Intent(this, MoreInfoActivity.class);
            intent.putExtra("title", privacyPolicyTitle);
            intent.putExtra("url", privacyPolicyUrl);
            startActivity(intent);
        } else if (menuItem.equals(getString(R.string.kiosk_menu_report_a_problem))) {
            Intent intent = new Intent(this, ReportAProblemActivity.class);
            intent.putExtra("invSupportEmail", supportEmail);
            startActivity(intent);
        } else if (menuItem.equals(getString(R.string.kiosk_menu_debug))) {
            new DebugDialog(this).show();
        }
    }

    /**
     * Stores the category and reloads the grid; the back end sends only that category's issues.
     */
    public void selectCategory(String category) {
        // The stored category is read by the next inventory load; showGridView(0) also hides the
        // subscriptions list before the reload starts.
        KioskUtil.setSelectedCategory(this, category);
        showGridView(0);
        takeoff();
    }

    /**
     * Shows the grid (instead of the subscriptions list) at the given position.
     */
    public static void showGridView(int position) {
        // Works through KioskLocation.kioskActivity, so it acts on the most recently created store
        // and does nothing when none is set.
        KioskActivity activity = KioskLocation.kioskActivity;
        if (activity != null) {
            activity.subscriptionsView.setVisibility(View.GONE);
            activity.gridView.setVisibility(View.VISIBLE);
            activity.gridView.setSelection(position);
        }
    }

    @Override
    public void itemSelected(Product product) {
        // The network state is read once, when the dialog opens.
        new PublicationDetailDialog(this, product, KioskUtil.haveNetworkConnection(this));
    }

    public void productDownloadCompleted(Product product) {
        TMLog.i(getClass(), "Download completed: " + product);
        adapter.notifyDataSetChanged();
    }

    public void purchaseProduct(Product product) {
        // The returned request id is the only key that lets onPurchaseResponse find this product
        // again.
        RequestId requestId = PurchasingService.purchase(product.getIdentifier());
        DownloadHandler.amazonRequestMap.put(requestId, product);
    }

    public void purchaseSubscription(Subscription subscription) {
        RequestId requestId = PurchasingService.purchase(subscription.getIdentifier());
        subscriptionRequestMap.put(requestId, subscription);
    }

    /**
     * A successful purchase registers the receipt with the back end, then downloads the issue or
     * reloads the store for a subscription. Any other status leaves the item unbought.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // Both maps drop the id before the status check, so a failed or cancelled purchase leaves
        // no pending entry behind.
        final Product product = DownloadHandler.amazonRequestMap.remove(response.getRequestId());
        final Subscription subscription = subscriptionRequestMap.remove(response.getRequestId());
        if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL) {
            TMLog.i(getClass(), "Purchase not completed: " + response.getRequestStatus());
            showMessage(getString(R.string.kiosk_purchase_not_completed, response.getRequestStatus().toString()));
            return;
        }
        final Receipt receipt = response.getReceipt();
        // The product's id is used first, then the subscription's, then the receipt's SKU, so a
        // response for a request missing from both maps still gets registered.
        String identifier = product != null ? product.getIdentifier() : subscription != null ? subscription.getIdentifier() : receipt.getSku();
        // Fulfilment is reported to the store only after the back end accepts the receipt JSON, so
        // a failed registration leaves the receipt unfulfilled.
        new SubscriptionTask(this, identifier, receipt.toJSON().toString()) {
            @Override
            protected void onPostExecute(Void result) {
                if (!success) {
                    showMessage(ErrorCodes.getMessage(error_code));
                    return;
                }
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                // A tracked product downloads that one issue; a subscription or an untracked
                // receipt reloads the whole inventory instead.
                if (product != null) {
                    DownloadHandler.downloadPublication(KioskActivity.this, product);
                } else {
                    takeoff();
                }
            }
        }.execute();
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }

    /**
     * A plain alert whose only button, OK, just dismisses it.
     */
    private void showMessage(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow toggles the side menu instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // From the subscriptions list, back returns to the top of the grid instead of leaving the
        // store.
        if (subscriptionsView.getVisibility() == View.VISIBLE) {
            showGridView(0);
        } else {
            super.onBackPressed();
        }
    }
}
