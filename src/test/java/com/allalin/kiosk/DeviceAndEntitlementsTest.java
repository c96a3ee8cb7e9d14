/*
 * Robolectric tests of device registration, the debug dialog and entitlements sign-in in the
 * kiosk, built on KioskTestBase. Each test queues canned server replies by request name in
 * replies, starts the kiosk, then checks recorded requests through form and count. Work that runs
 * in the background is awaited with waitFor on a toast, a request count or a loaded URL.
 * EntitlementsDialog.alert is static, so handleUrls and the assertions reach the dialog the
 * activity opened without holding a reference to it.
 */
package com.allalin.kiosk;

import static com.allalin.InfraTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.dialogs.EntitlementsDialog;
import com.squareup.okhttp.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/** Device registration and debug dialog, entitlements sign-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndEntitlementsTest extends KioskTestBase {

    /**
     * The URL the sign-in form submits, with username and password as query parameters; it points
     * at the test server on port 8765.
     */
    private static final String SIGN_IN = "http://127.0.0.1:8765/entitlements/?do=signin&username=ann&password=pw";

    /**
     * Opens the dialog through the "Sign in" menu entry and returns its WebView from the static
     * alert.
     */
    private WebView signInForm(KioskActivity a) {
        menu(a, "Sign in");
        return (WebView) EntitlementsDialog.alert.findViewById(R.id.wvEntitlementsSignup);
    }

    @Test
    public void startRegistersTheDeviceAndReportsARefusal() throws Exception {
        // Text starting with "Error:" is not a success reply, so the kiosk shows an error toast.
        replies.put("registerDevice", new MockResponse().setBody("Error: unknown uuid"));
        content("", "");
        KioskActivity a = startKiosk(0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast ends with the message for code 4; only its ending is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(ErrorCodes.getMessage(4)));
        assertEquals("ALLALINDEMOKEY01", form("registerDevice").getQueryParameter("app_key"));
        // The uuid is sent without its dashes, unlike the udid of the entitlements request below.
        assertEquals(DeviceUtil.getUUID(a).replace("-", ""), form("registerDevice").getQueryParameter("uuid"));
        assertEquals("", form("registerDevice").getQueryParameter("token"));
        assertEquals("phone", form("registerDevice").getQueryParameter("type"));
        // A normal start registers without a test_device parameter.
        assertNull(form("registerDevice").getQueryParameter("test_device"));
    }

    @Test
    public void debugDialogRefusesShortNamesAndRegistersATestDevice() throws Exception {
        replies.put("registerDevice", new MockResponse().setBody("OK"));
        content("", "");
        KioskActivity a = startKiosk(0);
        // Waits for the start-up registration so the later request from the dialog is the one form
        // reads.
        waitFor(() -> count("registerDevice") == 1);
        menu(a, "Debug");
        AlertDialog debug = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) debug.findViewById(R.id.etDeviceName);
        // A two-letter name is refused locally: the error toast shows and the dialog stays open.
        name.setText("ab");
        debug.findViewById(R.id.bRegisterDevice).performClick();
        assertEquals(a.getString(R.string.devicenameerror), ShadowToast.getTextOfLatestToast());
        assertTrue(debug.isShowing());

        name.setText("Tester");
        debug.findViewById(R.id.bRegisterDevice).performClick();
        waitFor(() -> "Your device is now registered as a test device".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Tester", form("registerDevice").getQueryParameter("name"));
        // Registering from the dialog sends the entered name and marks the device as a test device
        // with "1".
        assertEquals("1", form("registerDevice").getQueryParameter("test_device"));
        assertFalse(debug.isShowing());
    }

    @Test
    public void signInFailsThenStoresTheToken() throws Exception {
        content("", "");
        KioskActivity a = startKiosk(0);
        WebView form = signInForm(a);
        // With no stored token, the form loads with an empty token parameter.
        assertEquals("http://127.0.0.1:8765/entitlements/?do=signin_form&style=default&token=", shadowOf(form).getLastLoadedUrl());

        replies.put("entitlements", new MockResponse().setBody(json("{'error':'Wrong password'}")));
        // the form's own action is handled here, a plain page is left to the WebView
        WebViewClient client = shadowOf(form).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(form, SIGN_IN));
        assertFalse(client.shouldOverrideUrlLoading(form, "http://127.0.0.1:8765/entitlements/help"));
        // On an error reply the form is sent to the signin_error page with the message
        // URL-encoded, a space becoming %20, and the token stays empty.
        waitFor(() -> shadowOf(form).getLastLoadedUrl().contains("do=signin_error"));
        assertTrue(shadowOf(form).getLastLoadedUrl().endsWith("error=Wrong%20password"));
        assertEquals("", KioskUtil.getEntitlementsToken(a));

        replies.put("entitlements", new MockResponse().setBody(json("{'token':'T-1'}")));
        // handleUrls is the same path the WebViewClient takes for the sign-in URL, called here
        // directly.
        EntitlementsDialog.handleUrls(SIGN_IN, form);
        waitFor(() -> shadowOf(form).getLastLoadedUrl().contains("do=signin_succeeded"));
        assertEquals("T-1", KioskUtil.getEntitlementsToken(a));
        assertEquals("ann", form("entitlements").getQueryParameter("username"));
        // The entitlements request carries the full UUID with dashes as udid.
        assertEquals(DeviceUtil.getUUID(a), form("entitlements").getQueryParameter("udid"));
    }

    @Test
    public void clearingTheTokenClosesTheFormAndReloadsTheStore() throws Exception {
        // The token is stored before the kiosk starts, so the first content request already
        // carries it.
        KioskUtil.setEntitlementsToken(org.robolectric.RuntimeEnvironment.getApplication(), "T-1");
        content("", "");
        KioskActivity a = startKiosk(0);
        assertEquals("T-1", form("content").getQueryParameter("entitlement_token"));
        WebView form = signInForm(a);
        // Clearing the token closes the dialog and sends a second content request, now with an
        // empty entitlement_token.
        EntitlementsDialog.handleUrls(EntitlementsDialog.ENTITLEMENTS_CLEAR_TOKEN, form);
        assertFalse(EntitlementsDialog.alert.isShowing());
        waitFor(() -> count("content") == 2);
        assertEquals("", form("content").getQueryParameter("entitlement_token"));
    }

    @Test
    public void requiredEntitlementsForceTheFormAtStart() throws Exception {
        PlistProperties.getAppKey();
        // PlistProperties keeps its settings in a private static map shared by all tests, so the
        // map is changed in place and set back in finally.
        Field f = PlistProperties.class.getDeclaredField("properties");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") Map<String, String> settings = (Map<String, String>) f.get(null);
        settings.put("EntitlementsRequired", "true");
        try {
            content("", "");
            Robolectric.buildActivity(KioskActivity.class).setup();
            assertTrue(EntitlementsDialog.alert.isShowing());
            // With EntitlementsRequired set, the form shows at start and cannot be cancelled.
            assertFalse(shadowOf(EntitlementsDialog.alert).isCancelable());
            shadowOf(Looper.getMainLooper()).idle();
            // Even after the looper drains, no content is requested while the required form is
            // open.
            assertEquals(0, count("content"));
            // Closing the dialog needs no WebView, so null is passed; closing it sends the first
            // content request.
            EntitlementsDialog.handleUrls(EntitlementsDialog.ENTITLEMENTS_DIALOG_CLOSE, null);
            waitFor(() -> count("content") == 1);
        } finally {
            settings.put("EntitlementsRequired", "false");
        }
    }
}
