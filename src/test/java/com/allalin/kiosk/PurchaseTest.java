/*
 * Drives issue and subscription purchases without a real store, calling onPurchaseResponse
 * directly with responses made by the in-app purchase library's builders. A tap registers the
 * pending request in DownloadHandler.amazonRequestMap, or for subscriptions in the activity's
 * subscriptionRequestMap, under its RequestId. The tests take that id to build the matching
 * response. A successful response first posts the receipt to "subscribe" and only then downloads
 * through "purchase"; any other status removes the request, shows a message and contacts no
 * server.
 */
package com.allalin.kiosk;

import static com.allalin.InfraTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.squareup.okhttp.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

/** Buying an issue, subscriptions: the store never answers here; the tests build its responses. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends KioskTestBase {

    /**
     * The receipt id is "receipt-" plus the SKU, so the subscribe form can be checked for
     * "receipt-b".
     */
    private static PurchaseResponse response(RequestId id, PurchaseResponse.RequestStatus status, String sku) {
        return new PurchaseResponseBuilder().setRequestId(id).setRequestStatus(status)
                .setUserData(new UserDataBuilder().setUserId("user-1").setMarketplace("US").build())
                .setReceipt(new ReceiptBuilder().setReceiptId("receipt-" + sku).setSku(sku)
                        .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build())
                .build();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private KioskActivity buyFirstIssue() throws Exception {
        // The map is static, so it is cleared first to make the size check count only this tap's
        // request.
        DownloadHandler.amazonRequestMap.clear();
        // Issue b costs 1.99; issue n is not free and has an empty price, which the failure test
        // uses for the not-available case.
        content(issue("b", false, "1.99", "pdf", "1") + "," + issue("n", false, "", "pdf", "1"), "");
        KioskActivity a = startKiosk(2);
        tapCell(a, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DownloadHandler.amazonRequestMap.size());
        return a;
    }

    @Test
    public void purchaseStaysUnboughtUnlessTheStoreSaysSuccessful() throws Exception {
        KioskActivity a = buyFirstIssue();
        RequestId id = DownloadHandler.amazonRequestMap.keySet().iterator().next();
        Product b = DownloadHandler.amazonRequestMap.get(id);
        assertEquals("b", b.getIdentifier());
        assertFalse(b.downloaded());

        // A FAILED status shows the status name in the message, removes the pending request and
        // posts nothing to subscribe or purchase.
        a.onPurchaseResponse(response(id, PurchaseResponse.RequestStatus.FAILED, "b"));
        assertEquals("The purchase was not completed (FAILED).", message());
        assertTrue(DownloadHandler.amazonRequestMap.isEmpty());
        assertEquals(0, count("subscribe") + count("purchase"));

        // Tapping the issue with an empty price shows issue_not_available and registers no
        // purchase request.
        tapCell(a, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.issue_not_available), message());
        assertTrue(DownloadHandler.amazonRequestMap.isEmpty());
    }

    @Test
    public void successfulPurchaseRegistersTheReceiptThenDownloads() throws Exception {
        // A short PDF header is enough for the download to complete and mark the issue downloaded.
        replies.put("purchase", new MockResponse().setBody("%PDF-1.4"));
        KioskActivity a = buyFirstIssue();
        RequestId id = DownloadHandler.amazonRequestMap.keySet().iterator().next();
        a.onPurchaseResponse(response(id, PurchaseResponse.RequestStatus.SUCCESSFUL, "b"));
        waitFor(() -> KioskActivity.adapter.getItem(0).downloaded() && !DownloadHandler.isBusyDownloading("b"));
        assertEquals("b", form("subscribe").getQueryParameter("id"));
        assertTrue(form("subscribe").getQueryParameter("receipt").contains("receipt-b"));
        // Compares the positions of the first subscribe and the first purchase request in posted:
        // the receipt must be registered before the download starts.
        assertTrue(posted.indexOf(posted.stream().filter(p -> p.startsWith("subscribe?")).findFirst().get())
                < posted.indexOf(posted.stream().filter(p -> p.startsWith("purchase?")).findFirst().get()));
    }

    @Test
    public void subscriptionsListBuysOrSaysNotAvailable() throws Exception {
        // The extra JSON adds two durations: a month at 4.99 and a year with an empty price, which
        // cannot be bought.
        content("", json(",'durations':[{'id':'sub.month','name':'Month','description':'One month','price':'4.99','duration':1},"
                + "{'id':'sub.year','name':'Year','description':'One year','price':''}]"));
        // No issues, so the grid is expected to stay empty.
        KioskActivity a = startKiosk(0);
        menu(a, "Subscriptions");
        ListView list = (ListView) a.findViewById(R.id.lvSubscriptions);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getCount()); // and the debug mode's test subscription

        View month = list.getAdapter().getView(1, null, list); // the reply's order comes out reversed
        assertEquals("Buy: 4.99", ((Button) month.findViewById(R.id.bBuySubscription)).getText().toString());
        month.findViewById(R.id.bBuySubscription).performClick();
        // Buying the month registers one pending subscription request.
        assertEquals(1, a.subscriptionRequestMap.size());
        RequestId id = a.subscriptionRequestMap.keySet().iterator().next();
        assertEquals("sub.month", a.subscriptionRequestMap.get(id).getIdentifier());

        View year = list.getAdapter().getView(0, null, list);
        year.findViewById(R.id.bBuySubscription).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The year's empty price gives subscription_not_available and adds no request, so the map
        // still holds only the month.
        assertEquals(a.getString(R.string.subscription_not_available), message());
        assertEquals(1, a.subscriptionRequestMap.size());

        a.onPurchaseResponse(response(id, PurchaseResponse.RequestStatus.SUCCESSFUL, "sub.month"));
        // A successful subscription makes the kiosk fetch its content again, which gives the
        // second content request after the one at startup.
        waitFor(() -> count("content") == 2);
        assertEquals("sub.month", form("subscribe").getQueryParameter("id"));
        assertTrue(a.subscriptionRequestMap.isEmpty());
    }
}
