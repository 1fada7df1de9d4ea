/*
 * Runs the start-up workers and the update checks against a local stub server, which is started
 * once for the whole class. Before each test, both permissions are granted and an email is stored.
 * Tests start the splash, hand a worker class name to phone.work, and then poll with waitUntil for
 * files under the app's files dir, dialogs by tag or database rows. The last test rewrites the
 * stub's hosts file so that only the licence host fails to answer, and restores the file in
 * finally so later tests reach the stub again.
 */
package ibc.mobile.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.host.Phone;
import ibc.mobile.sport.host.Stub;
import ibc.mobile.sport.workers.CleanDatabaseWorker;
import ibc.mobile.sport.workers.InitializationWorker;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The start-up work behind the licence gate (started as ./start's work command does), and the update checks. */
@RunWith(RobolectricTestRunner.class)
public class StartupWorkTest {

    private final Phone phone = new Phone();

    /**
     * Stub.start and Stub.stop bracket the class, so every test shares one stub and its data
     * directory.
     */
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
        // Granting both permissions and storing an email before every test means no test has to
        // answer a permission or account-picker prompt.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Phone.app().getSharedPreferences(SplashActivity.ITRIP_VALID_PREFS, Context.MODE_PRIVATE).edit()
                .putString(SplashActivity.EMAIL, "someone@example.org").commit();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /**
     * Null until a fragment with that tag is added to the current activity's support fragment
     * manager.
     */
    private Object dialog(String tag) {
        return ((AppCompatActivity) phone.current()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Wraps a string resource's text in quotes so find and tap match the button by its label; for
     * example, R.string.button_update becomes its localized label in quotes.
     */
    private static String button(int text) {
        return "\"" + Phone.app().getString(text) + "\"";
    }

    @Test
    public void initializationCopiesTheMapsFetchesRouteSetsAndOffersNewerChartFiles() throws Exception {
        // Starting with the splash's class name opens that activity, and the worker then runs with
        // an empty input map.
        phone.start(SplashActivity.class.getName());
        phone.work(InitializationWorker.class.getName(), Map.of());
        File files = Phone.app().getFilesDir();
        // Each wait allows up to 10 s; the continue button becoming visible marks the licence gate
        // as passed.
        assertTrue(phone.waitUntil(() -> phone.current().findViewById(R.id.continueButton).getVisibility() == View.VISIBLE, 10000));
        assertTrue(new File(files, "Nautic/world.map").isFile());
        assertTrue(new File(files, "Temp").isDirectory());
        // The route set comes from the stub over the network, so it is polled for rather than
        // checked once.
        assertTrue(phone.waitUntil(() -> new File(files, "Routes/Costa.geojson").isFile(), 10000));

        // the chart on the server is newer than none at all: offered, checked, downloaded
        assertTrue(phone.waitUntil(() -> dialog("fragment_available_updates_dialog") != null, 10000));
        // turned with the dialog open: the splash's check offers it again with the server's chart; none is left empty
        phone.rotate();
        // After the rotation the offer must be rebuilt with the server's chart. Every window's
        // chart list must have rows, while windows without that list pass allMatch.
        assertTrue(phone.waitUntil(() -> Phone.find("\"Buenos Aires\"") != null, 10000));
        assertTrue(phone.waitUntil(() -> Phone.windows().stream().map(w -> (RecyclerView) w.findViewById(R.id.mapfilesRecyclerView))
                .allMatch(list -> list == null || list.getAdapter().getItemCount() > 0), 3000));
        phone.tap(button(R.string.button_update));
        File chart = new File(files, "Nautic/buenos_aires.map");
        File served = new File(Stub.data(), "mapfiles/buenos_aires.map");
        // The download counts as complete once the local chart is as long as the stub's copy of
        // it.
        assertTrue(phone.waitUntil(() -> chart.length() == served.length(), 10000));
    }

    @Test
    public void cleanDatabaseGivesOwnerlessTracksAndPoisTheUser() throws Exception {
        // Inserts a track with no owner directly into the database before the app starts, so only
        // the worker can fill in its owner.
        SQLiteDatabase db = IbcDatabaseHelper.getInstance(Phone.app()).getWritableDatabase();
        ContentValues track = new ContentValues();
        track.put("name", "sin dueño");
        long id = db.insert("track", null, track);
        phone.start(SplashActivity.class.getName());
        phone.work(CleanDatabaseWorker.class.getName(), Map.of());
        // A fixed one-second wait rather than a poll, so the worker must finish within that time.
        phone.waitFor(1000);
        // The inserted row's id is bound as the query parameter.
        try (Cursor c = IbcDatabaseHelper.getInstance(Phone.app()).getReadableDatabase()
                .rawQuery("SELECT owner FROM track WHERE _id = ?", new String[]{String.valueOf(id)})) {
            assertTrue(c.moveToFirst());
            assertEquals("someone@example.org", c.getString(0));
        }
    }

    @Test
    public void withTheLicenceServerOutOfReachANewerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        // The hosts file under the stub.dir system property maps host names for the stub; its text
        // is kept so it can be written back.
        File hosts = new File(System.getProperty("stub.dir"), "hosts");
        String stubHosts = FileUtils.readFileToString(hosts, StandardCharsets.UTF_8);
        // The finally block restores the original hosts text even when an assertion fails. Inside,
        // the licence host name is removed from every stub entry and mapped alone, first, to an
        // address that does not answer.
        try {
            // the licence host answers nowhere; the update host is the stub
            FileUtils.writeStringToFile(hosts, "127.0.0.78 api.trailmaps.example\n"
                    + stubHosts.replace(" api.trailmaps.example", ""), StandardCharsets.UTF_8);
            phone.start(null);
            // With the licence host unreachable, the splash still reaches the update host and
            // offers the newer package.
            assertTrue(phone.waitUntil(() -> dialog("fragment_download_package_dialog") != null, 10000));
            phone.tap(button(R.string.button_download));
            // The package is expected in the app's external Downloads dir, under the file name the
            // stub serves.
            File apk = new File(Phone.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ITrip_4.apk");
            assertTrue(phone.waitUntil(() -> dialog(SplashActivity.CONFIRM_INSTALL_DIALOG_TAG) != null, 10000));
            // Matching the stub's release file in length shows the whole package was downloaded
            // before the install prompt.
            assertEquals(new File(Stub.data(), "release/ITrip_4.apk").length(), apk.length());
            phone.tap(button(R.string.button_install));
            // Installing hands over a content URI from the app's provider, not a file path.
            Intent install = phone.startedIntents().get(0);
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("content://ibc.mobile.sport.provider/download/ITrip_4.apk", install.getDataString());
        } finally {
            FileUtils.writeStringToFile(hosts, stubHosts, StandardCharsets.UTF_8);
        }
    }
}
