/*
 * Robolectric tests that drive the trip activity on a simulated phone and check how its own
 * position reaches the screen. Fixes come from two sources: a paired Bluetooth device replaying an
 * NMEA log, or fused-provider results delivered by fix(). Both feed the LocationService. Its
 * position, speed and routing then show in the instrument boxes, set off alarm toasts and sounds,
 * and are reported to the stub server, which sends back other users' positions to draw on the
 * chart. The stub runs once for the whole class, and each test gets a fresh Phone that is closed
 * afterwards. The UI helpers only work after start() has launched the activity.
 */
package ibc.mobile.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;

import ibc.mobile.sport.host.Phone;
import ibc.mobile.sport.host.PhoneBluetoothDevice;
import ibc.mobile.sport.host.PhoneContextImpl;
import ibc.mobile.sport.host.PhoneLocationServices;
import ibc.mobile.sport.host.Stub;
import ibc.mobile.sport.overlay.AisMarker;
import ibc.mobile.sport.parsers.NMEA;
import ibc.mobile.sport.services.LocationService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** Own position sources (Bluetooth GPS, internal GPS), the instruments, the alarms and position sharing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PositionTest {

    /**
     * Used for pairing and also for finding the device's entry, which reads "MiGPS " followed by
     * this address.
     */
    private static final String BT = "00:11:22:33:44:55";
    /**
     * The NMEA log that the paired Bluetooth device replays from the start of each connection.
     */
    private static final String OWNSHIP = "stubs/data/nmea/ownship.nmea";
    /**
     * These give whole arc-minutes on screen: 0.7° × 60 = 42' and 0.3° × 60 = 18', so the position
     * box reads 34°42.000'S 58°18.000'W.
     */
    private static final double LAT = -34.7, LON = -58.3;

    /**
     * JUnit builds a new instance for each test, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();

    /**
     * Started once for the class; the sharing test reads and writes files under Stub.data().
     */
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
        // Closing after each test keeps state from one activity out of the next test.
        phone.close();
    }

    private void start() throws Exception {
        // Launches ITripActivity; phone.current() and the UI helpers act on it.
        phone.start(ITripActivity.class.getName());
    }

    private static LocationService service() {
        // Looked up again on each call rather than cached, so it returns the service that is
        // currently running.
        return PhoneContextImpl.service(LocationService.class);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Phone.app());
    }

    /** A fix of the fused provider at lat, lon with that speed in knots, course 180. */
    private void fix(double lat, double lon, double knots) throws Exception {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Converts knots to metres per second (1 kn = 1852 m per 3600 s). For example, 7.5 kn
        // gives about 3.858 m/s, which the app shows again as 7.5kt.
        l.setSpeed((float) (knots * 1852 / 3600));
        l.setBearing(180);
        // Goes to the registered fused callbacks, so it only has an effect once internal GPS mode
        // has registered one.
        PhoneLocationServices.deliver(LocationResult.create(List.of(l)));
        // Gives the fix time to reach the service and the views before the caller asserts.
        phone.waitFor(300);
    }

    /** The activity's sound pool (its clips loaded as on a phone: PhoneSoundPool). */
    private ShadowSoundPool sounds() throws Exception {
        // The pool is a private field of the activity, so it is read by reflection; its shadow
        // records which resources were played.
        Field f = ITripActivity.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        return shadowOf((SoundPool) f.get(phone.current()));
    }

    /** A tap beside the open side drawer closes it. */
    private void closeDrawer() throws Exception {
        // The point is at the left edge, outside the drawer.
        phone.touch(40, 640);
    }

    /** The value an instrument box with that label shows. */
    private static String box(String label) {
        View l = Phone.find("\"" + label + "\"");
        assertNotNull(label, l);
        // The label's parent holds the value view. Line breaks become spaces, so a two-line
        // position compares as one string.
        return ((TextView) ((View) l.getParent()).findViewById(R.id.mainTextView)).getText().toString().replace('\n', ' ');
    }

    /**
     * Each call sets the speed limit to 5 again, and it checks only the radios passed in.
     */
    private void alarmsDialog(String... radios) throws Exception {
        phone.menu("action_settings");
        // Scrolls the settings list so that the "Alarmas" entry comes into view.
        phone.drag(360, 1100, 360, 300);
        phone.tap("\"Alarmas\"");
        for (String r : radios) phone.check(r);
        phone.type("alarmSpeedLimitView", "5");
        phone.tap("alarmsOkBut");
        phone.back();
    }

    /** Saves a POI at the chart's centre and starts navigating to it from the POI list; returns the goal. */
    private LatLong navigateToPoi() throws Exception {
        phone.tap("markerView");
        phone.tap("saveButton");
        phone.tap("rightMenuButton");
        phone.tap("\"Puntos\"");
        phone.tap("navView");
        phone.tap("\"Iniciar navegación\"");
        // The toast only shows in the phone's log, so the test checks the log for it.
        List<String> log = phone.takeLog();
        assertTrue(log.toString(), log.contains("toast: Navegación iniciada"));
        assertTrue(phone.waitUntil(() -> service().isRouting(), 3000));
        // The first routing point is the saved POI; tests place their fixes relative to it.
        return service().getRoutingList().get(0).point;
    }

    @Test
    public void bluetoothGpsMovesOwnShipAndReconnectsWhenTheDeviceDrops() throws Exception {
        // Paired before start() so the device is listed when the picker opens.
        PhoneBluetoothDevice.pair(BT, "MiGPS", OWNSHIP);
        start();
        phone.menu("action_gps_mode_bluetooth");
        phone.permissions(true);
        phone.tap("\"MiGPS " + BT + "\"");
        LocationService service = service();
        // The latitude moving south past this bound shows that the replayed sentences are moving
        // own ship.
        assertTrue(phone.waitUntil(() -> service.getLatitude() < -34.60603, 8000));
        assertEquals("6.0kt", box("Velocidad"));
        assertEquals("120°", box("Rumbo"));
        assertTrue(phone.screen().contains("menu action_gps_mode \"Fuente de posición\" [icon ic_baseline_bluetooth_24]"));

        PhoneBluetoothDevice.drop(BT);   // the log starts over on the new connection
        // Once the device drops, the latitude going back north shows that the replay restarted on
        // a new connection. The next wait checks that it moves on from there.
        assertTrue(phone.waitUntil(() -> service.getLatitude() > -34.606005, 8000));
        assertTrue(phone.waitUntil(() -> service.getLatitude() < -34.60601, 4000));
        assertEquals(LocationService.GPS_MODE_BLUETOOTH, service.getGpsMode());
    }

    @Test
    public void internalGpsTakesTheFusedProvidersFixesInKnots() throws Exception {
        PhoneBluetoothDevice.pair(BT, "MiGPS", OWNSHIP);
        start();
        phone.menu("action_gps_mode_bluetooth");
        phone.permissions(true);
        phone.tap("\"MiGPS " + BT + "\"");
        // While Bluetooth is the source, no fused callback is registered.
        assertTrue(phone.waitUntil(() -> PhoneLocationServices.callbacks().isEmpty(), 3000));

        phone.menu("action_gps_mode_gpsint");
        // Internal GPS registers exactly one callback, and fix() delivers to it.
        assertTrue(phone.waitUntil(() -> PhoneLocationServices.callbacks().size() == 1, 3000));
        assertTrue(phone.screen().contains("[icon ic_baseline_gps_fixed_24]"));
        fix(LAT, LON, 7.5);
        assertEquals("34°42.000'S 58°18.000'W", box("Posición"));
        assertEquals("7.5kt", box("Velocidad"));
        assertEquals("180°", box("Rumbo"));
        assertEquals(7.5, service().getSpeed(), 0.01);
    }

    @Test
    public void theNmeaParserKeepsValidFixesAndSkipsBrokenOrVoidOnes() {
        NMEA nmea = new NMEA();
        // The same sentence with another checksum is rejected, so the result is null.
        assertNull(nmea.parse("$GPRMC,140000.00,A,3436.3600,S,05817.2800,W,6.0,120.0,150324,8.5,W,A*23"));
        NMEA.GPSPosition p = nmea.parse("$GPRMC,140000.00,A,3436.3600,S,05817.2800,W,6.0,120.0,150324,8.5,W,A*22");
        assertTrue(p.fixed);
        // 3436.3600 S is 34° + 36.36'/60 = 34.606°, negative because it is south. 05817.2800 W is
        // 58° + 17.28'/60 = 58.288°, also negative.
        assertEquals(-34.606, p.lat, 1e-5);
        assertEquals(-58.288, p.lon, 1e-5);
        // The parser keeps state, so this sentence updates the object returned before. Here 54.7
        // is the course and 5.5 the speed in knots.
        nmea.parse("$GPVTG,054.7,034.4,005.5,010.2*54");   // the old form, without unit letters
        assertEquals(54.7, p.dir, 1e-4);
        assertEquals(5.5, p.velocity, 1e-4);
        nmea.parse("$HEROT,-12.5,A*30");
        nmea.parse("$HEROT,30.0,V*0F");   // not valid: the rate stays
        assertEquals(-12.5, p.rot, 1e-4);
        // Status V marks the fix as not fixed.
        assertFalse(nmea.parse("$GPRMC,140001.00,V,,,,,,,150324,,,N*78").fixed);
        p = nmea.parse("$GNGGA,120000.00,4807.0380,N,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,*79");
        assertTrue(p.fixed);
        // 4807.0380 N = 48 + 7.038/60 ≈ 48.1173; 01131.0000 E = 11 + 31/60 ≈ 11.5167.
        assertEquals(48.1173, p.lat, 1e-4);
        assertEquals(11.5167, p.lon, 1e-4);
        // A fix quality of 0 means not fixed.
        assertFalse(nmea.parse("$GPGGA,140002.00,,,,,0,00,99.9,,M,,M,,*58").fixed);
    }

    @Test
    public void theInstrumentsShowTheNavigationToAPoiInTheChosenUnits() throws Exception {
        start();
        fix(LAT, LON, 6);
        LatLong goal = navigateToPoi();
        phone.tap("\"Abrir menú\"");
        phone.tap("\"Instrumentos\"");
        // 3/60° of latitude is 3' or 3 nm north of the goal, heading 180 straight for it, so the
        // bearing reads 180° and the distance 3.0nm.
        fix(goal.latitude + 3 / 60.0, goal.longitude, 6);   // the boxes show the routing of the fix before
        fix(goal.latitude + 3 / 60.0, goal.longitude, 6);
        assertTrue(box("Posición").matches("\\d+°\\d\\d\\.\\d{3}'S \\d+°\\d\\d\\.\\d{3}'W"));
        assertTrue(box("Hora").matches("\\d\\d:\\d\\dh"));
        assertEquals("6.0kt", box("Velocidad"));
        assertEquals("180°", box("Rumbo"));
        // The fix carries a bearing and speed but no heading.
        assertEquals("N/D", box("Proa"));
        assertEquals("180°", box("Demora"));
        assertEquals("3.0nm", box("Distancia"));
        assertEquals("POI 1", box("Wpt sig."));
        // 3 nm at 6 kn takes 0.5 h, so 00:30; 00:29 is allowed as well.
        assertTrue(box("ETE sig.").matches("00:(29|30):\\d\\d"));
        assertEquals(box("ETE sig."), box("ETE destino"));
        // Scrolls the instrument list to reach ETA and ROT.
        phone.drag(360, 1100, 360, 200);
        assertTrue(box("ETA destino").matches("\\d\\d:\\d\\dh"));
        assertEquals("N/D", box("ROT"));

        phone.menu("action_settings");
        phone.tap("\"Unidades de medida\"");
        phone.tap("\"Métricas (km, km/h)\"");
        phone.back();
        // The new unit only shows after a new fix: 6 kn × 1.852 = 11.112 km/h, shown as 11.1km/h.
        fix(goal.latitude + 3 / 60.0, goal.longitude, 6);
        phone.drag(360, 200, 360, 1100);
        assertEquals("11.1km/h", box("Velocidad"));
    }

    @Test
    public void theSpeedAlarmWarnsOverTheLimitAndBeepsWhenSet() throws Exception {
        start();
        alarmsDialog("alarmSpeedVisualRadio");
        ShadowSoundPool sounds = sounds();
        // 5 kn equals the limit and gives no warning; 6 kn is over it.
        fix(LAT, LON, 5);
        assertFalse(phone.takeLog().toString().contains("LIMITE TE VELOCIDAD EXCEDIDO!"));
        fix(LAT, LON, 6);
        assertTrue(phone.takeLog().contains("toast: LIMITE TE VELOCIDAD EXCEDIDO!"));
        // The visual-only radio shows the toast without a sound; the "both" radio below adds the
        // beep.
        assertFalse(sounds.wasResourcePlayed(R.raw.beep7));
        alarmsDialog("alarmSpeedBothRadio");
        fix(LAT, LON, 6);
        assertTrue(phone.takeLog().contains("toast: LIMITE TE VELOCIDAD EXCEDIDO!"));
        assertTrue(sounds.wasResourcePlayed(R.raw.beep7));
    }

    @Test
    public void theGpsLostAlarmWarnsAndBeepsUntilFixesReturn() throws Exception {
        start();
        alarmsDialog("alarmGpsBothRadio");
        ShadowSoundPool sounds = sounds();
        fix(LAT, LON, 6);
        assertFalse(sounds.wasResourcePlayed(R.raw.beep7));
        // After the single fix no more arrive, so the lost-GPS warning must come within 40 s.
        assertTrue(phone.waitUntil(() -> phone.takeLog().contains("toast: SIN POSICIÓN GPS!"), 40000));
        assertTrue(sounds.wasResourcePlayed(R.raw.beep7));
        fix(LAT, LON, 6);
        phone.waitFor(3000);
        // Clears out warnings already queued before fixes returned, so the final check sees only
        // later entries.
        phone.takeLog();
        phone.waitFor(3000);   // more than a round of the connection check
        assertFalse(phone.takeLog().contains("toast: SIN POSICIÓN GPS!"));
    }

    @Test
    public void theRingAlarmSoundsOncePerRingCrossedTowardsTheGoalWhileSwitchedOn() throws Exception {
        start();
        phone.tap("rightMenuButton");
        assertNull(Phone.find("sharePosButton"));   // a profile with no groups shares nothing
        phone.tap("alarmButton");   // the ring alarm on: the rings come on with it
        assertTrue(preferences().getBoolean("rings_enabled", false));
        closeDrawer();
        fix(LAT, LON, 6);
        LatLong goal = navigateToPoi();
        ShadowSoundPool sounds = sounds();
        // rings of 0.5, 1 and 2 nm; two fixes at each place; the alarm off at 0.8 nm, on again at 0.3 nm
        double[] miles = {3, 1.5, 0.8, 0.3, 0.2};
        // Expected marine alarm counts: none at 3 nm; one after crossing 2 nm; still one at 0.8 nm
        // while switched off; three at 0.3 nm once on again; and no more at 0.2 nm.
        int[] played = {0, 1, 1, 3, 3};
        for (int i = 0; i < miles.length; i++) {
            // The alarm is turned off before the 0.8 nm step and on again before the 0.3 nm step.
            if (i == 2 || i == 3) {
                phone.tap("rightMenuButton");
                phone.tap("alarmButton");
                closeDrawer();
            }
            fix(goal.latitude + miles[i] / 60.0, goal.longitude, 6);
            // As in the instruments test, the boxes follow the routing of the fix before, so each
            // place gets two fixes.
            fix(goal.latitude + miles[i] / 60.0, goal.longitude, 6);
            // The message names the distance, so a failure points to the step.
            assertEquals(miles[i] + " nm", played[i], sounds.getResourcePlaybacks(R.raw.marine_alarm).size());
        }
    }

    @Test
    public void sharingPositionReportsToTheServerAndDrawsTheOthersUntilSwitchedOff() throws Exception {
        // Stored before start() so the profile has a group for the consent dialog to name.
        Phone.app().getSharedPreferences("profilePrefs", Context.MODE_PRIVATE).edit().putString("profile_json",
                "{\"email\":\"" + Phone.USER + "\",\"token\":\"t1\",\"groups\":[{\"_id\":1,\"grupo\":\"Regata\"}]}").commit();
        // Another user's report, with token t2 at latitude -34.65, which others() looks for on the
        // chart.
        File other = new File(Stub.data(), "reports/otro@example.org.json");
        other.getParentFile().mkdirs();
        Files.writeString(other.toPath(), "{\"email\":\"otro@example.org\",\"token\":\"t2\",\"latitude\":\"-34.65\","
                + "\"longitude\":\"-58.35\",\"cog\":\"90.0\",\"speed\":\"5.0\"}");
        start();
        fix(LAT, LON, 6);
        phone.tap("rightMenuButton");
        phone.tap("sharePosButton");
        assertNotNull(Phone.find("\"Regata\""));   // the consent dialog names the user's groups
        phone.tap("\"Cancelar\"");
        // Cancelling the dialog leaves sharing off.
        assertFalse(preferences().getBoolean("share_pos_enabled", false));
        phone.tap("sharePosButton");
        // With this checked, turning sharing on later skips the dialog, as the test checks near
        // its end.
        phone.check("notShowAgainCheckBox");
        phone.tap("\"Aceptar\"");
        assertTrue(preferences().getBoolean("share_pos_enabled", false));
        closeDrawer();

        File mine = new File(Stub.data(), "reports/" + Phone.USER + ".json");
        assertTrue(phone.waitUntil(mine::exists, 8000));
        // The report carries the latitude of the last fix.
        assertTrue(Files.readString(mine.toPath()).contains("\"latitude\":\"-34.7\""));
        MapView map = (MapView) Phone.find("mapView");
        assertTrue(phone.waitUntil(() -> others(map) == 1, 8000));

        phone.tap("rightMenuButton");
        phone.tap("sharePosButton");
        assertFalse(preferences().getBoolean("share_pos_enabled", true));
        // Switching off removes the other user's marker, and the deleted report is not written
        // again.
        assertTrue(phone.waitUntil(() -> others(map) == 0, 3000));
        mine.delete();
        phone.waitFor(4000);
        assertFalse(mine.exists());

        phone.tap("sharePosButton");   // asked not to ask again
        assertNull(Phone.find("\"Aceptar\""));
        // Turning sharing on again writes the report without any dialog.
        assertTrue(phone.waitUntil(mine::exists, 5000));
        // Switches sharing off again before teardown.
        phone.tap("sharePosButton");
    }

    /**
     * Counts the markers for the other user's report, matched by token t2 and latitude -34.65. The
     * layer list is locked while iterating so it cannot change mid-loop.
     */
    private static int others(MapView map) {
        int n = 0;
        synchronized (map.getLayerManager().getLayers()) {
            for (Layer layer : map.getLayerManager().getLayers()) {
                if (layer instanceof AisMarker && "t2".equals(((AisMarker) layer).getToken())
                        && Math.abs(((AisMarker) layer).getLatLong().latitude + 34.65) < 1e-9) n++;
            }
        }
        return n;
    }
}
