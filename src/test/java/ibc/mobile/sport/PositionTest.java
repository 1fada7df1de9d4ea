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

    private static final String BT = "00:11:22:33:44:55";
    private static final String OWNSHIP = "stubs/data/nmea/ownship.nmea";
    private static final double LAT = -34.7, LON = -58.3;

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
    public void newProcess() {
        PhoneLocationServices.callbacks().clear();   // a new app process: no earlier registrations
    }

    @After
    public void tearDown() {
        phone.close();
    }

    private void start() throws Exception {
        phone.start(ITripActivity.class.getName());
    }

    private static LocationService service() {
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
        l.setSpeed((float) (knots * 1852 / 3600));
        l.setBearing(180);
        PhoneLocationServices.deliver(LocationResult.create(List.of(l)));
        phone.waitFor(300);
    }

    /** The activity's sound pool, its clips loaded as on a phone. */
    private ShadowSoundPool sounds() throws Exception {
        Field f = ITripActivity.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) f.get(phone.current()));
        for (int raw : new int[]{R.raw.marine_alarm, R.raw.beep4, R.raw.beep7}) pool.notifyResourceLoaded(raw, true);
        return pool;
    }

    /** The value an instrument box with that label shows. */
    private static String box(String label) {
        View l = Phone.find("\"" + label + "\"");
        assertNotNull(label, l);
        return ((TextView) ((View) l.getParent()).findViewById(R.id.mainTextView)).getText().toString().replace('\n', ' ');
    }

    private void alarmsDialog(String... radios) throws Exception {
        phone.menu("action_settings");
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
        List<String> log = phone.takeLog();
        assertTrue(log.toString(), log.contains("toast: Navegación iniciada"));
        assertTrue(phone.waitUntil(() -> service().isRouting(), 3000));
        return service().getRoutingList().get(0).point;
    }

    @Test
    public void theSpeedAlarmWarnsAndBeepsOverTheLimit() throws Exception {
        start();
        alarmsDialog("alarmSpeedBothRadio");
        ShadowSoundPool sounds = sounds();
        fix(LAT, LON, 4);
        assertFalse(phone.takeLog().toString().contains("LIMITE TE VELOCIDAD EXCEDIDO!"));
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
        assertTrue(phone.waitUntil(() -> phone.takeLog().contains("toast: SIN POSICIÓN GPS!"), 40000));
        assertTrue(sounds.wasResourcePlayed(R.raw.beep7));
        fix(LAT, LON, 6);
        phone.waitFor(3000);
        phone.takeLog();
        phone.waitFor(5000);
        assertFalse(phone.takeLog().contains("toast: SIN POSICIÓN GPS!"));
    }

    @Test
    public void theRingAlarmSoundsOncePerRingCrossedTowardsTheGoal() throws Exception {
        start();
        phone.tap("rightMenuButton");
        phone.tap("alarmButton");   // the ring alarm on: the rings come on with it
        assertTrue(preferences().getBoolean("rings_enabled", false));
        phone.back();
        fix(LAT, LON, 6);
        LatLong goal = navigateToPoi();
        ShadowSoundPool sounds = sounds();
        // rings of 0.5, 1 and 2 nm; two fixes at each place
        double[] miles = {3, 1.5, 0.8, 0.3, 0.2};
        int[] played = {0, 1, 2, 3, 3};
        for (int i = 0; i < miles.length; i++) {
            fix(goal.latitude + miles[i] / 60.0, goal.longitude, 6);
            fix(goal.latitude + miles[i] / 60.0, goal.longitude, 6);
            assertEquals(miles[i] + " nm", played[i], sounds.getResourcePlaybacks(R.raw.marine_alarm).size());
        }
    }

    @Test
    public void sharingPositionReportsToTheServerAndDrawsTheOthersUntilSwitchedOff() throws Exception {
        Phone.app().getSharedPreferences("profilePrefs", Context.MODE_PRIVATE).edit().putString("profile_json",
                "{\"email\":\"" + Phone.USER + "\",\"token\":\"t1\",\"groups\":[{\"_id\":1,\"grupo\":\"Regata\"}]}").commit();
        File other = new File(Stub.data(), "reports/otro@example.org.json");
        other.getParentFile().mkdirs();
        Files.writeString(other.toPath(), "{\"email\":\"otro@example.org\",\"token\":\"t2\",\"latitude\":\"-34.65\","
                + "\"longitude\":\"-58.35\",\"cog\":\"90.0\",\"speed\":\"5.0\"}");
        start();
        fix(LAT, LON, 6);
        phone.tap("rightMenuButton");
        phone.tap("sharePosButton");
        assertNotNull(Phone.find("\"Compartir posición\""));
        assertNotNull(Phone.find("\"Regata\""));
        phone.tap("\"Aceptar\"");
        assertTrue(preferences().getBoolean("share_pos_enabled", false));
        phone.back();

        File mine = new File(Stub.data(), "reports/" + Phone.USER + ".json");
        assertTrue(phone.waitUntil(mine::exists, 8000));
        assertTrue(Files.readString(mine.toPath()).contains("\"latitude\":\"-34.7\""));
        MapView map = (MapView) Phone.find("mapView");
        assertTrue(phone.waitUntil(() -> others(map) == 1, 8000));

        phone.tap("rightMenuButton");
        phone.tap("sharePosButton");
        assertFalse(preferences().getBoolean("share_pos_enabled", true));
        phone.back();
        assertTrue(phone.waitUntil(() -> others(map) == 0, 3000));
        mine.delete();
        phone.waitFor(4000);
        assertFalse(mine.exists());
    }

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
