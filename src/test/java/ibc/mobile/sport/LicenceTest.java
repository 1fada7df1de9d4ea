/*
 * Drives the app's licence gate under Robolectric against a stub server started once for the
 * class. Each test boots the app as a returning user and waits for the refusal dialog through
 * refusal(), then acts on the dialog or opens a payment result link. setDiscount edits the stub's
 * licence.properties before the app asks for it. Outcomes are read from the stub's request log and
 * data files, started intents, toasts and shared preferences, and each test's Phone is closed
 * after it.
 */
package ibc.mobile.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ibc.mobile.sport.dialogs.NotAuthenticatedDialogFragment;
import ibc.mobile.sport.host.Phone;
import ibc.mobile.sport.host.Stub;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** The licence check against the stub server: refusal, activation, payment and its deep link. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * Tag under which the refusal dialog is looked up in the support fragment manager.
     */
    private static final String NOT_AUTHENTICATED = "fragment_not_registered_dialog";
    private final Phone phone = new Phone();

    @BeforeClass
    public static void startStub() throws Exception {
        Stub.start();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        Stub.stop();
    }

    @Before
    public void returningUser() {
        // Runs before every test and stores the email with commit(), which writes synchronously,
        // so the app finds a known account as soon as it starts; the first test expects that email
        // in the dialog.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Phone.app().getSharedPreferences(SplashActivity.ITRIP_VALID_PREFS, Context.MODE_PRIVATE).edit()
                .putString(SplashActivity.EMAIL, "someone@example.org").commit();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /**
     * Starts the app's default entry activity (null) and fails the test unless the refusal dialog
     * appears within the 10000 limit.
     */
    private NotAuthenticatedDialogFragment refusal() throws Exception {
        phone.start(null);
        assertTrue(phone.waitUntil(() -> dialog() != null, 10000));
        return dialog();
    }

    /**
     * Looks the dialog up afresh in whichever activity is current, so it yields null once the
     * dialog has been dismissed.
     */
    private NotAuthenticatedDialogFragment dialog() {
        return (NotAuthenticatedDialogFragment) ((AppCompatActivity) phone.current()).getSupportFragmentManager()
                .findFragmentByTag(NOT_AUTHENTICATED);
    }

    private static String text(String id) {
        return ((TextView) Phone.find(id)).getText().toString();
    }

    /**
     * A failure while reading the log counts as not logged, so this can sit inside a waitUntil
     * lambda and the poll simply retries.
     */
    private static boolean stubLogged(String path) {
        try {
            return Stub.log().contains(path);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The discount line takes the given percent and any final_amount line is blanked, so the shown
     * amount must follow from base and discount; (?m) makes ^ and $ match at every line.
     */
    private static void setDiscount(int percent) throws Exception {
        File licence = new File(Stub.data(), "licence.properties");
        String s = FileUtils.readFileToString(licence, StandardCharsets.UTF_8)
                .replaceAll("discount_percent=\\d+", "discount_percent=" + percent).replaceAll("(?m)^final_amount=.*$", "");
        FileUtils.writeStringToFile(licence, s, StandardCharsets.UTF_8);
    }

    @Test
    public void theServerRefusesAndTheDialogShowsPriceDiscountAndContact() throws Exception {
        setDiscount(20);
        refusal();
        assertTrue(Stub.log().contains("/activaciones/auth"));
        assertEquals("someone@example.org", text("emailTextView"));
        assertEquals("20%", text("discountValueView"));
        assertTrue(text("baseAmountView"), text("baseAmountView").startsWith("$15.000"));
        // With 20% off, the expected final amount is 15000 × 0.8 = 12000; startsWith tolerates
        // whatever follows the figure.
        assertTrue(text("finalAmountView"), text("finalAmountView").startsWith("$12.000"));
        assertFalse(text("contactPhoneView").isEmpty());
        assertNotEquals(View.VISIBLE, phone.current().findViewById(R.id.continueButton).getVisibility());
        // The default of true makes this fail unless the app actually wrote isValid as false after
        // the refusal.
        assertFalse(Phone.app().getSharedPreferences(SplashActivity.ITRIP_VALID_PREFS, Context.MODE_PRIVATE)
                .getBoolean("isValid", true));
    }

    @Test
    public void freeActivationIsAskedForAndStaysRefused() throws Exception {
        setDiscount(100);
        refusal();
        phone.type("nameView", "Ana Pérez");
        phone.type("phoneView", "1155550000");
        phone.tap("activateButton");
        // At 100% the activation is free, so the tap is expected to call the activate endpoint
        // rather than open a checkout, and the app must still stay locked.
        assertTrue(phone.waitUntil(() -> stubLogged("/activaciones/activate"), 10000));
        phone.waitFor(500);
        assertNull(dialog());
        assertNotEquals(View.VISIBLE, phone.current().findViewById(R.id.continueButton).getVisibility());
    }

    @Test
    public void paymentOpensTheCheckoutAndSendsTheUsersData() throws Exception {
        setDiscount(20);
        refusal();
        phone.type("nameView", "Ana Pérez");
        phone.type("phoneView", "1155550000");
        phone.tap("activateButton");
        // With 20% off the same tap opens a checkout: the first started intent must be an
        // ACTION_VIEW on the checkout address, and the user's phone number must then reach the
        // stub's users file.
        assertTrue(phone.waitUntil(() -> !phone.startedIntents().isEmpty(), 10000));
        Intent checkout = phone.startedIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        assertTrue(checkout.getDataString(), checkout.getDataString().startsWith("https://api.trailmaps.example/checkout?id="));
        assertTrue(phone.waitUntil(() -> stubLogged("/activaciones/update-user"), 10000));
        assertTrue(FileUtils.readFileToString(new File(Stub.data(), "users.properties"), StandardCharsets.UTF_8).contains("1155550000"));
    }

    @Test
    public void contactingARepresentativeDialsTheContactPhoneAndStaysRefused() throws Exception {
        refusal();
        // Read before tapping, so the dial intent must carry exactly the number the dialog showed,
        // as a tel: URI.
        String contact = text("contactPhoneView");
        phone.type("nameView", "Ana Pérez");
        phone.type("phoneView", "1155550000");
        phone.tap("contactButton");
        Intent dial = phone.startedIntents().get(0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + contact, dial.getDataString());
        assertNotEquals(View.VISIBLE, phone.current().findViewById(R.id.continueButton).getVisibility());
    }

    @Test
    public void changingTheEmailBringsBackTheAccountPicker() throws Exception {
        refusal();
        phone.tap("selectEmailButton");
        // Expects an empty string rather than a removed key, since the null default would make a
        // removed key fail.
        assertEquals("", Phone.app().getSharedPreferences(SplashActivity.ITRIP_VALID_PREFS, Context.MODE_PRIVATE)
                .getString(SplashActivity.EMAIL, null));
        assertTrue(phone.takeLog().toString().contains("CHOOSE_ACCOUNT"));
    }

    @Test
    public void paymentResultLinksShowTheirStatus() throws Exception {
        refusal();
        // Each known status gives its own toast with the collection id appended; an unknown status
        // gets a generic toast.
        phone.open("isportapp://mpcheckout/result?status=pending&collection_id=7");
        assertEquals("Pago Pendiente. ID: 7", ShadowToast.getTextOfLatestToast());
        phone.open("isportapp://mpcheckout/result?status=rejected&collection_id=8");
        assertEquals("Pago Rechazado. ID: 8", ShadowToast.getTextOfLatestToast());
        phone.open("isportapp://mpcheckout/result?status=xyz");
        assertEquals("Pago con estado desconocido.", ShadowToast.getTextOfLatestToast());
        int toasts = shadowOf(Phone.app()).getShownToasts().size();
        // A link for another host must be ignored, so the number of shown toasts stays the same.
        phone.open("isportapp://elsewhere/result?status=pending");
        assertEquals(toasts, shadowOf(Phone.app()).getShownToasts().size());
    }

    @Test
    public void anApprovedPaymentAsksTheLicenceServerAgainWhichStillRefuses() throws Exception {
        refusal();
        // split with limit -1 keeps trailing empty pieces, so pieces = occurrences + 1; one auth
        // request gives 2, and a larger count afterwards proves another request.
        int asked = Stub.log().split("/activaciones/auth", -1).length;
        phone.open("isportapp://mpcheckout/result?status=approved&collection_id=9");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pago Aprobado"));
        assertTrue(phone.waitUntil(() -> dialog() != null, 10000));
        assertTrue(Stub.log().split("/activaciones/auth", -1).length > asked);
        assertNotEquals(View.VISIBLE, phone.current().findViewById(R.id.continueButton).getVisibility());
    }
}
