/*
 * Drives the app under Robolectric through each AIS source: a feeder replaying NMEA over TCP or
 * UDP, a paired Bluetooth receiver, the file simulator and the online server. Each test checks
 * what reaches the map view's layers, the location service's target map and the provider's tables.
 * Every test starts the main activity on its own Phone, which tearDown closes, while the HTTP stub
 * runs once for the whole class. Feeders a test starts are stopped in finally blocks or by the
 * test itself. The helpers read state live from the view, the service and the provider, so polling
 * lambdas see each update.
 */
package ibc.mobile.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.location.Location;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;

import ibc.mobile.sport.Interfaces.MmsiInterface;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.host.Feeder;
import ibc.mobile.sport.host.Phone;
import ibc.mobile.sport.host.PhoneBluetoothDevice;
import ibc.mobile.sport.host.PhoneContextImpl;
import ibc.mobile.sport.host.PhoneLocationServices;
import ibc.mobile.sport.host.Stub;
import ibc.mobile.sport.models.AisVesselModel;
import ibc.mobile.sport.overlay.AisMarker;
import ibc.mobile.sport.overlay.IdentifiedPolyline;
import ibc.mobile.sport.overlay.SafeMarker;
import ibc.mobile.sport.overlay.SafePolygon;
import ibc.mobile.sport.overlay.SafePolyline;
import ibc.mobile.sport.services.LocationService;
import ibc.mobile.sport.utils.Constants;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** AIS: every source, the targets on the chart, target windows, target tracking and meeting points. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AisTest {

    /**
     * MMSIs the tests expect from the stub AIS data: the own ship, three vessels and three aids.
     * PROSPECT is the vessel the range filtering must keep off the chart.
     */
    private static final int OWN = 701000001, BREEZE = 636091234, GAVIOTA = 701987654, PROSPECT = 538004321,
            BUOY = 997011001, VIRTUAL_BUOY = 997016001, PONTOON = 997011002;

    /**
     * JUnit creates one instance per test method, so each test gets a new Phone, which tearDown
     * closes.
     */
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

    private static LocationService service() {
        // The running LocationService as the test context holds it; each call asks again instead
        // of caching, so lambdas passed to waitUntil see the current service.
        return PhoneContextImpl.service(LocationService.class);
    }

    private static Map<Integer, AisVesselModel> targets() {
        return service().getAisMap();
    }

    /** The MMSIs of the targets and aids on the chart. */
    private static Set<Integer> onChart() {
        // A set, so several layers carrying the same MMSI count once; only layers implementing
        // MmsiInterface are looked at.
        Set<Integer> mmsis = new HashSet<>();
        for (Layer layer : ((MapView) Phone.find("mapView")).getLayerManager().getLayers()) {
            if (layer instanceof MmsiInterface) mmsis.add(((MmsiInterface) layer).getMmsi());
        }
        return mmsis;
    }

    private static int rows(android.net.Uri uri, String where) {
        // try-with-resources closes the cursor even if getCount throws; a null selection counts
        // every row of the table at that URI.
        try (Cursor c = Phone.app().getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** Menu "AIS WiFi": the dialog with the feeder's address and port, the mode and the protocol. */
    private void connect(Feeder feeder, String mode, String protocol) throws Exception {
        // The dialog's fields and both radio choices are filled in before "Conectar" is tapped;
        // the loopback address reaches the feeder on this machine through its own port.
        phone.menu("action_gps_mode_ais_wifi");
        phone.type("serverIp", "127.0.0.1");
        phone.type("serverPort", String.valueOf(feeder.port));
        phone.check(mode);
        phone.check(protocol);
        phone.tap("\"Conectar\"");
    }

    @Test
    public void aisOverTcpFromTheShipShowsTargetsAndAidsInRangeAndKeepsRawLinesAndStaticData() throws Exception {
        phone.start(ITripActivity.class.getName());
        Feeder feeder = Feeder.start("tcp", "stubs/data/ais/traffic.nmea", 20);
        try {
            connect(feeder, "aisModeShipRadio", "aisTCPRadio");
            // waitUntil polls the condition for up to 30 s; assertTrue fails the test if it never
            // holds.
            assertTrue(phone.waitUntil(() -> onChart().containsAll(List.of(GAVIOTA, BREEZE, BUOY, VIRTUAL_BUOY, PONTOON)), 30000));
            // In ship mode the own MMSI, name and latitude are taken from the own-vessel reports
            // in the stream.
            assertEquals(OWN, LocationService.getMmsi());
            assertEquals("ALBORADA", service().getVesselName());
            assertEquals(-34.606, service().getLatitude(), 0.01);
            // PROSPECT must stay off the chart even after the in-range targets and aids have
            // appeared.
            assertFalse(onChart().contains(PROSPECT));
            assertEquals("ATLANTIC BREEZE", targets().get(BREEZE).vessel_name);
            assertEquals("GAVIOTA", targets().get(GAVIOTA).vessel_name);
            // Bow and stern distances of GAVIOTA add up to 12; the stored vessel row has bow 9, so
            // stern is 3.
            assertEquals(12, targets().get(GAVIOTA).to_bow + targets().get(GAVIOTA).to_stern);
            assertTrue(rows(IbcProvider.AISRAW_URI, null) > 50);
            // A LIKE with no wildcards matches one exact sentence, so this sentence must be stored
            // exactly once, not duplicated.
            assertEquals(1, rows(IbcProvider.AISRAW_URI, "message LIKE '!AIVDO,1,1,,A,1:LQa@@00tsm;L1d<d<4d3h00000%'"));
            assertEquals(1, rows(IbcProvider.AISVESSEL_URI, "mmsi = " + GAVIOTA + " AND name = 'GAVIOTA' AND bow = 9"));
        } finally {
            feeder.stop();
        }
    }

    @Test
    public void inDeviceModeOverUdpOwnPositionComesFromTheGpsSentencesAndTheVdoIsIgnored() throws Exception {
        phone.start(ITripActivity.class.getName());
        Feeder feeder = Feeder.start("udp", "stubs/data/ais/traffic.nmea", 20);
        try {
            connect(feeder, "aisModeDeviceRadio", "aisUDPRadio");
            // UDP with device mode: targets still arrive, but the own position comes from the GPS
            // sentences.
            assertTrue(phone.waitUntil(() -> onChart().containsAll(List.of(BREEZE, BUOY)), 30000));
            assertEquals(-34.606, service().getLatitude(), 0.01);
            assertEquals(6.0, service().getSpeed(), 0.2);
            // Here the own VDO report neither becomes a target nor is logged: the raw table stays
            // empty, unlike in ship mode.
            assertFalse(targets().containsKey(OWN));
            assertEquals(0, rows(IbcProvider.AISRAW_URI, null));
        } finally {
            feeder.stop();
        }
    }

    @Test
    public void withThePhoneGpsOwnPositionComesFromThePhoneAndNotFromTheDevice() throws Exception {
        phone.start(ITripActivity.class.getName());
        Feeder feeder = Feeder.start("tcp", "stubs/data/ais/traffic.nmea", 20);
        try {
            connect(feeder, "aisModeInternalRadio", "aisTCPRadio");
            assertTrue(phone.waitUntil(() -> onChart().contains(BREEZE), 30000));
            // A fused fix from the location-services shim; after 3 s the own latitude must be this
            // fix's -34.70 to within 1e-4 degrees, not the feeder's -34.606.
            Location fix = new Location("fused");
            fix.setLatitude(-34.70);
            fix.setLongitude(-58.40);
            PhoneLocationServices.deliver(LocationResult.create(List.of(fix)));
            phone.waitFor(3000);
            assertEquals(-34.70, service().getLatitude(), 0.0001);
            assertFalse(targets().containsKey(OWN));
        } finally {
            feeder.stop();
        }
    }

    @Test
    public void aLostTcpConnectionReconnectsAndLeavingTheModeClosesIt() throws Exception {
        phone.start(ITripActivity.class.getName());
        Feeder feeder = Feeder.start("tcp", "stubs/data/ais/traffic.nmea", 20);
        connect(feeder, "aisModeShipRadio", "aisTCPRadio");
        assertTrue(phone.waitUntil(() -> LocationService.getMmsi() == OWN, 20000));
        feeder.stop();
        // The wait lets rows written before the drop land first, so the baseline counted next
        // includes them.
        phone.waitFor(2000);
        int logged = rows(IbcProvider.AISRAW_URI, null);
        // The new feeder listens on the old port, so the app can only get more rows by
        // reconnecting to the address it already has; up to 45 s is allowed.
        Feeder back = Feeder.start("tcp", "stubs/data/ais/traffic.nmea", 20, feeder.port);
        try {
            assertTrue(phone.waitUntil(() -> rows(IbcProvider.AISRAW_URI, null) > logged, 45000));
            // The feeder log notes a connecting client; leaving the mode for the internal GPS must
            // make it log the client leaving within 5 s.
            assertTrue(back.log().contains("feeder client"));
            phone.menu("action_gps_mode_gpsint");
            assertTrue(phone.waitUntil(() -> {
                try {
                    return back.log().contains("feeder client gone");
                } catch (Exception e) {
                    return false;
                }
            }, 5000));
        } finally {
            back.stop();
        }
    }

    @Test
    public void aisOverBluetoothListsThePairedDeviceAndShowsItsTargets() throws Exception {
        // Paired before the activity starts, so the device list opened from the menu shows this
        // receiver, which plays the sample file.
        PhoneBluetoothDevice.pair("00:11:22:33:44:55", "AIS-RX", "stubs/data/ais/sample.ais");
        phone.start(ITripActivity.class.getName());
        phone.menu("action_gps_mode_ais_bt");
        // Grants the permissions asked for; then the paired-device list is on top, and tapping the
        // entry goes back to the chart.
        phone.permissions(true);
        assertTrue(phone.current() instanceof BluetoothGPSList);
        phone.tap("\"AIS-RX 00:11:22:33:44:55\"");
        assertTrue(phone.current() instanceof ITripActivity);
        assertTrue(phone.waitUntil(() -> onChart().containsAll(List.of(BREEZE, BUOY)), 15000));
        assertEquals(OWN, LocationService.getMmsi());
        assertTrue(rows(IbcProvider.AISRAW_URI, null) > 5);
    }

    /** Plays the sample log with the simulator (menu, pick), after copying it with its .tim into the app's AIS folder. */
    private void simulate() throws Exception {
        simulate("sample.ais");
    }

    /** Plays that log of stubs/data/ais with the simulator (menu, pick), its .tim beside it in the app's AIS folder. */
    private void simulate(String log) throws Exception {
        // The timing file name comes from swapping the extension: "sample.ais" gives "sample.tim",
        // "traffic.nmea" gives "traffic.tim". A name without a dot makes lastIndexOf return -1,
        // and substring then throws.
        String tim = log.substring(0, log.lastIndexOf('.')) + ".tim";
        // The log and its .tim are pushed into the app's AIS folder before the menu opens the
        // picker on the log's path.
        File folder = Phone.push(Constants.AIS_FOLDER, "stubs/data/ais/" + log, "stubs/data/ais/" + tim);
        phone.menu("action_gps_mode_aissim");
        phone.pick(new File(folder, log).getPath());
    }

    private static int progress() {
        return ((SeekBar) Phone.find("playSeekBar")).getProgress();
    }

    /** The own-ship time the instruments screen shows (left drawer "Instrumentos"), back on the chart after. */
    private String instrumentsTime() throws Exception {
        phone.tap("\"Abrir menú\"");
        phone.tap("\"Instrumentos\"");
        // Finds the "Hora" label in the screen dump, then, lazily within at most four following
        // lines, the first quoted HH:MMh value. For example, "Hora" followed two lines later by
        // "14:00h" gives "14:00". If nothing matches the result is null, and the caller's
        // assertEquals fails on it.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"Hora\"(?:\n.*){0,4}?\"(\\d\\d:\\d\\d)h\"").matcher(phone.screen());
        String time = m.find() ? m.group(1) : null;
        phone.back();
        return time;
    }

    @Test
    public void theAisFileSimulatorPlaysWithTheTimTimesPausesAndSeeks() throws Exception {
        phone.start(ITripActivity.class.getName());
        simulate();
        assertTrue(phone.waitUntil(() -> Phone.find("\"sample.ais\"") != null && onChart().contains(BREEZE), 10000));

        phone.tap("aisPlayImageView");
        // The first tap pauses playback; the progress must not move while the instruments screen
        // is visited.
        int paused = progress();
        assertEquals("14:00", instrumentsTime());
        assertEquals(paused, progress());
        phone.tap("aisPlayImageView");
        assertTrue(phone.waitUntil(() -> progress() > paused, 2000));

        phone.seek("playSeekBar", 300);
        // After the seek to 300, play runs until at least 342; the pause must land below 360, the
        // window in which the test expects the shown time to be 14:06.
        assertTrue(phone.waitUntil(() -> Phone.find("\"sample.ais\"") != null && progress() >= 342, 15000));
        phone.tap("aisPlayImageView");
        assertTrue(progress() < 360);
        assertEquals("14:06", instrumentsTime());
    }

    @Test
    public void afterASeekInALogMixingGpsAndAisLinesTheOwnShipTimeIsTheTimStampOfTheLineJustPlayed() throws Exception {
        phone.start(ITripActivity.class.getName());
        simulate("traffic.nmea");
        assertTrue(phone.waitUntil(() -> Phone.find("\"traffic.nmea\"") != null, 10000));

        phone.seek("playSeekBar", 290);   // the own-ship report of 14:01:00 is line 309; 14 GPS lines lie between
        assertTrue(phone.waitUntil(() -> Phone.find("\"traffic.nmea\"") != null && progress() >= 312, 15000));
        phone.tap("aisPlayImageView");
        phone.waitFor(500);
        List<String> log = Files.readAllLines(Path.of("stubs/data/ais/traffic.nmea"));
        List<String> tim = Files.readAllLines(Path.of("stubs/data/ais/traffic.tim"));
        // progress is a 1-based line number, hence the index last - 1.
        int last = progress();   // the last own-ship position report played; line n of the .tim is the stamp of line n
        while (!log.get(last - 1).startsWith("!AIVDO,1,1")) last--;
        // That report must lie past the seek target, so it was played after the seek and not
        // before it.
        assertTrue(last > 290);
        assertEquals(tim.get(last - 1), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(service().getDateTime()));
        // substring(11, 16) takes HH:mm out of "yyyy-MM-dd HH:mm:ss", the form the instruments
        // screen shows.
        assertEquals(tim.get(last - 1).substring(11, 16), instrumentsTime());
    }

    private static int stubRequests(String path) {
        try {
            // Counts hits by splitting on the quoted path. Limit -1 keeps trailing empty strings,
            // so a hit at the very end still counts: "x P y P" splits into three pieces, two hits.
            // Pattern.quote keeps '?' and '.' literal. If the log cannot be read, this returns 0.
            return Stub.log().split(java.util.regex.Pattern.quote(path), -1).length - 1;
        } catch (Exception e) {
            return 0;
        }
    }

    @Test
    public void onlineAisAsksTheServerForVesselsNearOwnPositionEveryTenSeconds() throws Exception {
        phone.start(ITripActivity.class.getName());
        Location fix = new Location("fused");
        fix.setLatitude(-34.606);
        fix.setLongitude(-58.288);
        PhoneLocationServices.deliver(LocationResult.create(List.of(fix)));
        // The baseline is taken before the mode switch, since the stub's log keeps requests from
        // earlier tests of the class; two more hits within 15 s are expected at a ten-second
        // cadence.
        int before = stubRequests("/rest/ais?latitude=-34.606&longitude=-58.288");
        phone.menu("action_gps_mode_ais_online");
        assertTrue(phone.waitUntil(() -> onChart().containsAll(List.of(BREEZE, GAVIOTA)), 10000));
        assertFalse(onChart().contains(PROSPECT));
        assertEquals("ATLANTIC BREEZE", targets().get(BREEZE).vessel_name);
        assertTrue(phone.waitUntil(() -> stubRequests("/rest/ais?latitude=-34.606&longitude=-58.288") >= before + 2, 15000));
    }

    private static MapView map() {
        return (MapView) Phone.find("mapView");
    }

    /** The buoy of an aid, or the meeting point of a target, on the chart. */
    private static SafeMarker marker(int mmsi) {
        // Returns the first SafeMarker with that MMSI, or null; the same lookup finds an aid's
        // buoy and a tracked target's meeting point.
        for (Layer layer : map().getLayerManager().getLayers()) {
            if (layer instanceof SafeMarker && ((SafeMarker) layer).getMmsi() == mmsi) return (SafeMarker) layer;
        }
        return null;
    }

    /** Long press on the chart where the target is. */
    private void pressOn(int mmsi) throws Exception {
        AisVesselModel v = targets().get(mmsi);
        // The projection gives pixels inside the map view; adding the view's screen position gives
        // the screen point that press needs.
        org.mapsforge.core.model.Point p = map().getMapViewProjection().toPixels(new LatLong(v.latitude, v.longitude));
        int[] at = new int[2];
        map().getLocationOnScreen(at);
        phone.press(at[0] + (float) p.x, at[1] + (float) p.y);
    }

    @Test
    public void theChartShowsEachTargetWithMarkerLabelHullAndVectorAndTheAidsAndALongPressOpensItsWindow() throws Exception {
        phone.start(ITripActivity.class.getName());
        phone.tap("rightMenuButton");
        phone.tap("trueMotionButton");
        phone.touch(40, 640);   // outside the drawer: it closes
        simulate();
        assertTrue(phone.waitUntil(() -> onChart().containsAll(List.of(BREEZE, BUOY, VIRTUAL_BUOY))
                && targets().get(BREEZE).to_bow != null, 10000));
        phone.waitFor(2500);
        int markers = 0, hulls = 0, vectors = 0;
        for (Layer layer : map().getLayerManager().getLayers()) {
            // Exactly one AisMarker for BREEZE: redrawing must replace its marker, not add
            // another. Hulls and vectors are counted over all targets, so at least one of each is
            // required.
            if (layer instanceof AisMarker && ((AisMarker) layer).getMmsi() == BREEZE) markers++;
            if (layer instanceof SafePolygon) hulls++;
            if (layer instanceof SafePolyline) vectors++;
        }
        assertEquals(1, markers);
        assertTrue(hulls >= 1 && vectors >= 1);
        assertTrue(marker(VIRTUAL_BUOY).getBitmap().getHeight() > marker(BUOY).getBitmap().getHeight());   // "V-AIS" below
        pressOn(BREEZE);
        assertNotNull(Phone.find("\"ATLANTIC BREEZE\""));
    }

    private static String text(String id) {
        return ((TextView) Phone.find(id)).getText().toString();
    }

    /** Where the target window is on the screen (its window's position). */
    private static int[] windowAt() {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) Phone.find("mixedView").getRootView().getLayoutParams();
        return new int[]{lp.x, lp.y};
    }

    @Test
    public void theTargetWindowShowsTheTargetWithItsCpaAndSnapsMovesClosesAndComesBackAfterRotation() throws Exception {
        phone.start(ITripActivity.class.getName());
        simulate();
        assertTrue(phone.waitUntil(() -> onChart().contains(BREEZE) && targets().get(BREEZE).to_bow != null, 10000));
        phone.waitFor(2500);
        pressOn(BREEZE);
        assertEquals("ATLANTIC BREEZE", text("mixedView"));
        // Opening the window stars the target (1); closing it at the end must clear it back to 0.
        assertEquals(1, targets().get(BREEZE).starred);
        // The first argument is the message, so a failure shows the actual text; any of the listed
        // unit spellings is accepted.
        assertTrue(text("distView"), text("distView").matches("[0-9.,]+ ?(NM|nm|Nm|M|m|km)"));
        assertTrue(text("couView").matches("\\d{1,3}(,\\d)?°"));
        assertTrue(text("rumboView").startsWith("30") || text("rumboView").startsWith("030"));
        assertTrue(text("velView").contains("10"));
        assertTrue(text("tcpaView"), text("tcpaView").matches("\\d\\d:\\d\\d:\\d\\d"));
        // CPA is shown as whole metres with an "m" suffix and must be under 1000.
        assertTrue(text("cpaView"), Integer.parseInt(text("cpaView").replace("m", "")) < 1000);

        // The extra details exist only while moreButton has them open; a second tap removes them
        // again.
        assertNull(Phone.find("callView"));
        phone.tap("moreButton");
        assertEquals("D5AB3", text("callView"));
        assertEquals("150", text("shipLengthView"));
        assertEquals("24", text("shipSleeveView"));
        assertEquals("7.8", text("draughtView"));
        phone.tap("moreButton");
        assertNull(Phone.find("callView"));

        phone.tap("snapToTargetButton");
        LatLong centre = map().getModel().mapViewPosition.getCenter();
        // snapToTargetButton centres the map on the target to within 0.005 degrees on each axis.
        assertEquals(targets().get(BREEZE).latitude, centre.latitude, 0.005);
        assertEquals(targets().get(BREEZE).longitude, centre.longitude, 0.005);

        int[] before = windowAt();
        int[] title = new int[2];
        Phone.find("mixedView").getLocationOnScreen(title);
        // Drags the title 200 px down from 10 px inside its corner; the window's layout y must
        // move by 200 ± 5 and x must stay.
        phone.drag(title[0] + 10, title[1] + 10, title[0] + 10, title[1] + 210);
        int[] after = windowAt();
        assertEquals(before[0], after[0], 5);
        assertEquals(before[1] + 200, after[1], 5);

        phone.rotate();
        assertTrue(phone.waitUntil(() -> Phone.find("mixedView") != null, 5000));
        assertEquals("ATLANTIC BREEZE", text("mixedView"));
        // After rotation the window is rebuilt at the y it was dragged to, not at its default
        // place.
        assertEquals(after[1], windowAt()[1], 5);
        phone.tap("infoCloseButton");
        assertNull(Phone.find("mixedView"));
        assertEquals(0, targets().get(BREEZE).starred);
    }

    @Test
    public void aTargetIsTrackedAsARedLineAndItsMeetingPointOnTheRouteIsShown() throws Exception {
        phone.start(ITripActivity.class.getName());
        phone.menu("action_gpx");
        phone.pick("src/test/resources/ais/cruce.gpx");
        phone.tap("rightMenuButton");
        phone.tap("\"Rutas\"");
        // The set picker appears only sometimes; when it does, back dismisses it so "Cruce" can be
        // tapped in the route list.
        if (Phone.find("\"Costa\"") != null) phone.back();   // the set picker
        phone.tap("\"Cruce\"");
        phone.tap("\"Iniciar navegación\"");
        phone.tap("ascView");
        simulate();
        assertTrue(phone.waitUntil(() -> service().isRouting() && onChart().contains(BREEZE)
                && targets().get(BREEZE).to_bow != null, 10000));
        phone.waitFor(2500);
        pressOn(BREEZE);
        phone.tap("recTargetButton");
        // Recording a target adds its MMSI to the service's tracked map.
        assertTrue(phone.waitUntil(() -> service().getTrackedMmsi().containsKey(BREEZE), 3000));

        assertTrue(phone.waitUntil(() -> Phone.find("meetingLayout") != null, 10000));
        assertEquals("Cruce", text("meetingLabelView"));
        assertTrue(text("meetingTextView"), text("meetingTextView").contains("WP B"));
        // The meeting point is a SafeMarker carrying the target's MMSI, which is why
        // marker(BREEZE) finds it.
        assertNotNull(marker(BREEZE));
        IdentifiedPolyline red = null;
        for (Layer layer : map().getLayerManager().getLayers()) {
            if (layer instanceof IdentifiedPolyline && ((IdentifiedPolyline) layer).getId() == BREEZE) red = (IdentifiedPolyline) layer;
        }
        // ARGB 0xC0FF0000 is pure red at alpha 192 of 255.
        assertEquals(0xC0FF0000, red.getPaintStroke().getColor());
        // red is reassigned in the loop, so a final copy is needed for the lambda.
        IdentifiedPolyline line = red;
        assertTrue(phone.waitUntil(() -> line.getLatLongs().size() >= 2, 10000));

        // A second tap stops tracking and saves the track: the saved-track dialog, at least two
        // stored track points, and the MMSI gone from the tracked map.
        phone.tap("recTargetButton");
        assertNotNull(Phone.find("\"Track grabado\""));
        assertEquals("Grabando…", text("nameView"));
        assertTrue(rows(IbcProvider.TRACKPOINT_URI, null) >= 2);
        assertFalse(service().getTrackedMmsi().containsKey(BREEZE));
    }
}
