/*
 * Exercises the main activity under Robolectric on a fixed 360×640 dp xhdpi screen with native
 * graphics, against a stub server shared by the class. Each test starts the activity through
 * start() and drives it by tapping views found by id or quoted label. Results are read from the
 * fragment in the container, drawable resource names, default shared preferences and the running
 * LocationService. The last test connects the service to a local NMEA feeder and follows its
 * position until the feed stops.
 */
package ibc.mobile.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ibc.mobile.sport.fragments.BaseMapFragment;
import ibc.mobile.sport.fragments.InfoFragment;
import ibc.mobile.sport.fragments.MapFragment;
import ibc.mobile.sport.fragments.PoisFragment;
import ibc.mobile.sport.fragments.RoutesFragment;
import ibc.mobile.sport.fragments.RoutingListFragment;
import ibc.mobile.sport.fragments.TracksFragment;
import ibc.mobile.sport.host.Feeder;
import ibc.mobile.sport.host.Phone;
import ibc.mobile.sport.host.PhoneContextImpl;
import ibc.mobile.sport.host.Stub;
import ibc.mobile.sport.services.LocationService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The main screen's jobs: toolbar and menu, both drawers, the screens they open, and the location service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    private final Phone phone = new Phone();

    @BeforeClass
    public static void startStub() throws Exception {
        Stub.start();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        Stub.stop();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    private Activity start() throws Exception {
        // Starts the main activity by class name instead of the default entry activity.
        return phone.start(ITripActivity.class.getName());
    }

    private Fragment shown() {
        // The fragment in the container is the screen the drawer rows switch between.
        return ((AppCompatActivity) phone.current()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Names the drawable resource the image view was created from, so icons compare by name, for
     * example alarm_active, rather than by drawable instance.
     */
    private static String image(String id) {
        return Phone.app().getResources().getResourceEntryName(
                shadowOf(((ImageView) Phone.find(id)).getDrawable()).getCreatedFromResId());
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Phone.app());
    }

    @Test
    public void theMainScreenHasItsToolbarMenuAndBothDrawers() throws Exception {
        start();
        assertTrue(shown() instanceof MapFragment);
        String screen = phone.screen();
        for (String item : new String[]{"action_gps_mode", "action_nav", "action_rec_track", "action_settings",
                "action_map_file", "action_gpx", "action_kml_tracks", "action_kml_points", "action_determinantes",
                "action_gps_mode_gpsint", "action_gps_mode_ais_wifi", "action_nav_routes"}) {
            // The trailing space keeps a shorter id from matching inside a longer one, for example
            // action_gps_mode inside action_gps_mode_gpsint.
            assertTrue(item, screen.contains("menu " + item + " "));
        }
        phone.tap("\"Abrir menú\"");
        assertNotNull(Phone.find("\"Acceso web (QR)\""));
        phone.back();
        phone.tap("rightMenuButton");
        assertNotNull(Phone.find("northFixedButton"));
        assertNotNull(Phone.find("\"Rutas\""));
    }

    @Test
    public void theLeftDrawerOpensEachScreenAndBackReturnsToTheMapThenCloses() throws Exception {
        start();
        String[] rows = {"Instrumentos", "Lista de navegación", "Mapas base"};
        Class<?>[] screens = {InfoFragment.class, RoutingListFragment.class, BaseMapFragment.class};
        // Each row is opened from a freshly opened left drawer and must replace the container
        // fragment with its own screen.
        for (int i = 0; i < rows.length; i++) {
            phone.tap("\"Abrir menú\"");
            phone.tap("\"" + rows[i] + "\"");
            assertTrue(rows[i], screens[i].isInstance(shown()));
        }
        // A single back returns from the third screen straight to the map, not through the earlier
        // screens; two more backs leave no current activity.
        phone.back();
        assertTrue(shown() instanceof MapFragment);
        phone.back();
        phone.back();
        assertNull(phone.current());
    }

    @Test
    public void theQrWebLoginSendsTheScannedTokenToTheServer() throws Exception {
        start();
        phone.tap("\"Abrir menú\"");
        phone.tap("\"Acceso web (QR)\"");
        // Grants the pending permission request, then delivers a result carrying the scanned
        // token.
        phone.permissions(true);
        phone.result(java.util.Map.of("SCAN_RESULT", "tok123"));
        assertTrue(phone.waitUntil(() -> {
            try {
                // The stub must receive the stored email URL-encoded, with @ as %40, together with
                // the scanned token.
                return Stub.log().contains("/site/qr-login?email=someone%40example.org&token=tok123");
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    @Test
    public void rightDrawerTogglesChangeTheirIconAndSettingAndItsRowsOpenTheirScreens() throws Exception {
        start();
        phone.tap("rightMenuButton");
        // Reads the starting value first, so the check holds whichever way the setting begins.
        boolean north = preferences().getBoolean("northfixed_enabled", false);
        String icon = image("northFixedButton");
        phone.tap("northFixedButton");
        assertEquals(!north, preferences().getBoolean("northfixed_enabled", false));
        assertFalse(icon.equals(image("northFixedButton")));

        // The alarm toggle stores 1, then 0, and swaps between the active and inactive icons each
        // time.
        phone.tap("alarmButton");
        assertEquals(1, preferences().getInt("alarms_alarm_ring", 0));
        assertEquals("alarm_active", image("alarmButton"));
        phone.tap("alarmButton");
        assertEquals(0, preferences().getInt("alarms_alarm_ring", 0));
        assertEquals("alarm_inactive", image("alarmButton"));

        phone.tap("brightnessButton");
        // A seek position of 30 is expected to store 0.3, within 0.01, in the brightness
        // preferences file.
        phone.seek("brightnessControl", 30);
        assertEquals(0.3f, Phone.app().getSharedPreferences("brightnessSetting", Context.MODE_PRIVATE)
                .getFloat("brightnessValue", 0), 0.01f);
        phone.back();

        String[] rows = {"Tracks", "Puntos", "Rutas"};
        Class<?>[] screens = {TracksFragment.class, PoisFragment.class, RoutesFragment.class};
        // For each right drawer row, the drawer is reopened, the row must open its screen, and
        // back returns to the map.
        for (int i = 0; i < rows.length; i++) {
            phone.tap("rightMenuButton");
            phone.tap("\"" + rows[i] + "\"");
            assertTrue(rows[i], screens[i].isInstance(shown()));
            phone.back();
        }
    }

    @Test
    public void menuItemsOpenSettingsAndDeterminantesAndSwitchModesAndIcons() throws Exception {
        start();
        phone.menu("action_settings");
        assertTrue(phone.current() instanceof SettingsActivity);
        phone.back();
        phone.menu("action_determinantes");
        assertTrue(phone.current() instanceof DeterminantesActivity);
        phone.back();
        // After backing out of both activities, the main activity must be current again.
        assertTrue(phone.current() instanceof ITripActivity);

        // Choosing the internal GPS source sets the service mode and also changes the title and
        // icon of the parent action_gps_mode item.
        phone.menu("action_gps_mode_gpsint");
        assertEquals(LocationService.GPS_MODE_GPSINT, PhoneContextImpl.service(LocationService.class).getGpsMode());
        assertTrue(phone.screen().contains("menu action_gps_mode \"Fuente de posición\" [icon ic_baseline_gps_fixed_24]"));
        phone.menu("action_rec_track");
        assertTrue(phone.screen().contains("[icon menu_rec_active]"));
    }

    @Test
    public void theLocationServiceRunsInTheForegroundAndFollowsTheFeederUntilItStops() throws Exception {
        start();
        LocationService service = PhoneContextImpl.service(LocationService.class);
        // The service must already run in the foreground once the main activity starts;
        // Robolectric records this as its last foreground notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);

        // Feeder serves the NMEA file over TCP on a local port; the finally block stops it even
        // when an assertion fails.
        Feeder feeder = Feeder.start("tcp", "stubs/data/nmea/ownship.nmea", 4);
        try {
            phone.menu("action_gps_mode_ais_wifi");
            phone.type("serverIp", "127.0.0.1");
            phone.type("serverPort", String.valueOf(feeder.port));
            phone.check("aisModeDeviceRadio");
            phone.tap("\"Conectar\"");
            // Latitude must settle within 0.01 of -34.606 and speed near 6.0; the longitude must
            // then change, showing the service follows the feed rather than one fix.
            assertTrue(phone.waitUntil(() -> Math.abs(service.getLatitude() + 34.606) < 0.01, 10000));
            assertEquals(6.0, service.getSpeed(), 0.2);
            double first = service.getLongitude();
            assertTrue(phone.waitUntil(() -> service.getLongitude() != first, 5000));
        } finally {
            feeder.stop();
        }
        // Once the feed has stopped, the service is expected to log its no-position warning within
        // the 40000 limit.
        assertTrue(phone.waitUntil(() -> phone.takeLog().toString().contains("SIN POSICIÓN GPS!"), 40000));
    }
}
