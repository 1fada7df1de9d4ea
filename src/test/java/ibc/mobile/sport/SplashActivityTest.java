/*
 * Drives the splash screen through Phone under Robolectric. Each test seeds shared preferences or
 * permissions, starts the app, then checks views, dialogs, started intents or the log for what the
 * splash did. The field phone is closed after every test. Tests that need several starts create
 * more Phone instances, so each later start reads the preferences an earlier one left behind. The
 * helpers use the same preference file and fragment manager that the activity uses.
 */
package ibc.mobile.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import ibc.mobile.sport.dialogs.MessageDialogFragment;
import ibc.mobile.sport.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The splash screen's jobs, driven as a person would through the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.close();
    }

    /**
     * commit writes synchronously, unlike apply, so the email is stored before the splash reads it
     * at start.
     */
    private static void storeEmail(String email) {
        Phone.app().getSharedPreferences(SplashActivity.ITRIP_VALID_PREFS, Context.MODE_PRIVATE).edit()
                .putString(SplashActivity.EMAIL, email).commit();
    }

    /**
     * Looks a view up by its id name and casts it, so a view that is not found, or is not a
     * TextView, fails the test with an exception.
     */
    private static String text(String id) {
        return ((TextView) Phone.find(id)).getText().toString();
    }

    /**
     * Polls at most 200 times with 50 ms between, about 10 s in all, and returns quietly on
     * timeout; the caller asserts on the dialog afterwards.
     */
    private void waitForDialog(String tag) throws Exception {
        for (int i = 0; i < 200 && dialog(tag) == null; i++) phone.waitFor(50);
    }

    /**
     * The fragment is looked up by tag in the current activity's support fragment manager, so this
     * returns null while no such dialog is added.
     */
    private Object dialog(String tag) {
        return ((AppCompatActivity) phone.current()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void showsDeviceDataAndKeepsTheSerialAcrossStarts() throws Exception {
        storeEmail("someone@example.org");
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Night mode is kept in its own preference file; the assertion below checks it was applied
        // as the default at start.
        Phone.app().getSharedPreferences(SplashActivity.DAYNIGHT_SETTING, Context.MODE_PRIVATE).edit()
                .putInt(SplashActivity.NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_YES).commit();
        phone.start(null);
        assertTrue(phone.current() instanceof SplashActivity);
        String serial = text("itripSerialView");
        // Only the serial's shape is checked: exactly twelve ASCII letters or digits.
        assertTrue(serial, serial.matches("[A-Za-z0-9]{12}"));
        assertEquals(Build.MANUFACTURER, text("manufacturerView"));
        assertEquals(Build.MODEL, text("modelView"));
        assertEquals("someone@example.org", text("emailTextView"));
        assertEquals("Versión 12/2025 r3", text("itripUntilView"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Closing this phone and starting a new one acts as a second launch; the serial shown must
        // match the first, so it persists across starts.
        phone.close();

        Phone again = new Phone();
        again.start(null);
        assertEquals(serial, text("itripSerialView"));
        again.close();
    }

    @Test
    public void grantedPermissionsLeadToTheAccountPickerWhoseChoiceIsStored() throws Exception {
        phone.start(null);
        phone.permissions(true);
        // The log text shows the splash started an activity for a result, which is the account
        // picker.
        assertTrue(phone.takeLog().toString().contains("waits for a result"));
        // Delivers the picker's result as extras holding the chosen account name, which the splash
        // must show and store under EMAIL.
        phone.result(Map.of(AccountManager.KEY_ACCOUNT_NAME, "someone@example.org"));
        assertEquals("someone@example.org", text("emailTextView"));
        assertEquals("someone@example.org", Phone.app().getSharedPreferences(SplashActivity.ITRIP_VALID_PREFS,
                Context.MODE_PRIVATE).getString(SplashActivity.EMAIL, ""));
    }

    @Test
    public void cancellingTheAccountPickerClosesTheApp() throws Exception {
        phone.start(null);
        phone.permissions(true);
        phone.cancel();
        assertNull(phone.current());
    }

    @Test
    public void denialClosesTheAppAndTheThirdStartSendsToSettings() throws Exception {
        // Two denied starts, each on its own Phone and each ending with no activity; the third
        // start, on the field phone, offers the settings button.
        for (int i = 0; i < 2; i++) {
            Phone p = new Phone();
            p.start(null);
            p.permissions(false);
            assertNull(p.current());
        }
        phone.start(null);
        // Text wrapped in quotes makes find match a view by the text it shows rather than by its
        // id name.
        assertNotNull(Phone.find("\"Ajustes\""));
        phone.tap("\"Ajustes\"");
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                phone.startedIntents().get(0).getAction());
    }

    @Test
    public void withNoServerTheLicenceFailsAndTheRegisterMessageShows() throws Exception {
        storeEmail("someone@example.org");
        phone.start(null);
        phone.permissions(true);
        // This class starts no stub server, so the licence check cannot connect and the message
        // dialog appears while the continue button stays hidden.
        waitForDialog("fragment_message_dialog");
        assertTrue(dialog("fragment_message_dialog") instanceof MessageDialogFragment);
        assertNotNull(Phone.find("\"" + Phone.app().getString(R.string.title_register_no_connection) + "\""));
        assertNotEquals(View.VISIBLE, phone.current().findViewById(R.id.continueButton).getVisibility());
    }

    @Test
    public void backClosesTheSplash() throws Exception {
        storeEmail("someone@example.org");
        phone.start(null);
        phone.back();
        assertNull(phone.current());
    }
}
