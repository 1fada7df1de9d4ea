/*
 * Exercises tracks end to end under Robolectric, with native graphics on a fixed small screen. It
 * covers recording from injected positions or from an NMEA feeder over TCP, the Tracks screen's
 * local and cloud tabs, renaming and colour, sharing, backup to the stub server, and KML or KMZ
 * import. Tests seed tracks through the content provider, drive the UI through Phone by id or by
 * shown text in quotes, and check results in three ways: querying the provider, reading the stub's
 * data directory, and counting polyline points among the map's layers. The stub is shared by the
 * whole class, and each test's Phone is closed after it.
 */
package ibc.mobile.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.location.LocationResult;

import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.host.Feeder;
import ibc.mobile.sport.host.Phone;
import ibc.mobile.sport.host.PhoneContextImpl;
import ibc.mobile.sport.host.PhoneLocationServices;
import ibc.mobile.sport.host.Stub;
import ibc.mobile.sport.models.AisVesselModel;
import ibc.mobile.sport.overlay.AisMarker;
import ibc.mobile.sport.overlay.IdentifiedPolyline;
import ibc.mobile.sport.services.LocationService;
import ibc.mobile.sport.utils.Constants;
import ibc.mobile.sport.utils.MapUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Tracks: recording, the local and cloud lists, name and colour, share, backup, KML import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TracksTest {

    /**
     * Short names for the provider's track and trackpoint URIs, used by the column, count and
     * track queries below.
     */
    private static final Uri T = IbcProvider.TRACK_URI, P = IbcProvider.TRACKPOINT_URI;
    /** Three points eastwards off the coast, and how an export writes them. */
    private static final double[] COAST = {-34.60, -58.30, -34.60, -58.29, -34.61, -58.29};
    /**
     * The COAST points written lon,lat as a KML export prints them. Doubles print without trailing
     * zeros, so -58.30 becomes -58.3.
     */
    private static final String COAST_KML = "-58.3,-34.6 -58.29,-34.6 -58.29,-34.61";
    /**
     * The paint colour of the line drawn while recording; points(RECORDING) counts that line's
     * points.
     */
    private static final int RECORDING = 0xC0FF0000;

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

    private void start() throws Exception {
        // Opens the main chart activity directly by its class name.
        phone.start(ITripActivity.class.getName());
    }

    private static LocationService service() {
        // Returns the running LocationService that the phone's context holds, so tests can read
        // its position, current track id and AIS maps.
        return PhoneContextImpl.service(LocationService.class);
    }

    /** A fused-provider fix at lat, lon, 6 kn on that course. */
    private void fix(double lat, double lon, float course) throws Exception {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(3.1f);
        l.setBearing(course);
        PhoneLocationServices.deliver(LocationResult.create(List.of(l)));
        // Waits 300 ms after delivery so the service has handled this position before the next
        // step.
        phone.waitFor(300);
    }

    /** Menu "AIS WiFi" to the feeder, in that mode over TCP. */
    private void connect(Feeder feeder, String mode) throws Exception {
        phone.menu("action_gps_mode_ais_wifi");
        // The feeder runs in this test process, so the address is the local loopback and the port
        // is the feeder's own.
        phone.type("serverIp", "127.0.0.1");
        phone.type("serverPort", String.valueOf(feeder.port));
        phone.check(mode);
        phone.check("aisTCPRadio");
        phone.tap("\"Conectar\"");
    }

    private static String[] column(Uri uri, String where, String col) {
        // Queries the provider with the given where clause, a null one meaning every row, ordered
        // by _id. Values are pasted into the SQL text, so callers quote names themselves.
        try (Cursor c = Phone.app().getContentResolver().query(uri, null, where, null, "_id")) {
            List<String> out = new ArrayList<>();
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(col)));
            // The column's values as strings in _id order; an empty array when no row matches.
            return out.toArray(new String[0]);
        }
    }

    private static int count(Uri uri, String where) {
        // Counts matching rows by fetching their ids.
        return column(uri, where, "_id").length;
    }

    private static String track(String id, String col) {
        String[] v = column(T, "_id = " + id, col);
        // The value of one column for the track with that id, or null when no such track exists.
        return v.length > 0 ? v[0] : null;
    }

    private static String[] lons(String trackId) {
        // The longitudes of a track's points, in _id order.
        return column(P, "track_id = " + trackId, "longitude");
    }

    /** A track as the phone keeps it: its row and the COAST points, a second apart. */
    private static String track(String name, String owner, String color) {
        double[] c = COAST;
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("owner", owner);
        v.put("color", color);
        // Every seeded track starts at the same stamp, which the list shows as 15/03/2024 14:00.
        v.put("stamp_ini", "2024-03-15 14:00:00");
        // Seeded tracks are hidden from the chart until Mostrar, and they carry scope -1, the
        // value a newly recorded track also has in these tests.
        v.put("showing", 0);
        v.put("scope", -1);
        // The provider returns the new row's URI; its last path segment is the id that the points
        // use as track_id.
        String id = Phone.app().getContentResolver().insert(T, v).getLastPathSegment();
        // Steps over the lat, lon pairs two at a time: i = 0, 2 and 4 give stamps ending in :00,
        // :01 and :02.
        for (int i = 0; i < c.length; i += 2) {
            v = new ContentValues();
            v.put("track_id", id);
            v.put("stamp", "2024-03-15 14:00:0" + i / 2);
            v.put("latitude", c[i]);
            v.put("longitude", c[i + 1]);
            // The first point has no span; each later point stores its distance from the previous
            // pair, c[i-2] and c[i-1].
            v.put("span_length", i == 0 ? 0 : MapUtils.distanceBetween(c[i - 2], c[i - 1], c[i], c[i + 1]));
            Phone.app().getContentResolver().insert(P, v);
        }
        return id;
    }

    private static android.view.View seen(String text) {
        // The view showing exactly that text, or null when none shows it.
        return Phone.find("\"" + text + "\"");
    }

    private static Iterable<Layer> layers() {
        return ((MapView) Phone.find("mapView")).getLayerManager().getLayers();
    }

    /** The points of the lines of that colour on the chart (the recording's line is RECORDING). */
    private static int points(int color) {
        int n = 0;
        for (Layer l : layers()) {
            // Only layers whose class is exactly Polyline count, so subclasses of it are skipped;
            // the points of every matching line are summed.
            if (l.getClass() == Polyline.class && ((Polyline) l).getPaintStroke().getColor() == color) {
                n += ((Polyline) l).getLatLongs().size();
            }
        }
        return n;
    }

    /** The chart's layer of that class for that MMSI. */
    private static Layer line(Class<?> type, int mmsi) {
        for (Layer l : layers()) {
            // AisMarker layers are matched on getMmsi, and any other instance of the given type is
            // cast to IdentifiedPolyline and matched on getId, so the type passed in is one of
            // those two.
            if (type.isInstance(l) && (l instanceof AisMarker ? ((AisMarker) l).getMmsi() : ((IdentifiedPolyline) l).getId()) == mmsi) return l;
        }
        return null;
    }

    private void tracksScreen() throws Exception {
        // Opens the Tracks screen through the right-hand menu.
        phone.tap("rightMenuButton");
        phone.tap("\"Tracks\"");
    }

    private void cloudTab() throws Exception {
        phone.tap("\"Nube\"");
        // The cloud tab counts as loaded once its search field is on screen, waiting up to 5 s.
        assertTrue(phone.waitUntil(() -> Phone.find("searchEditText") != null, 5000));
    }

    /** Picks that colour in the colour picker of the name dialog. */
    private void colour(String hex) throws Exception {
        phone.tap("colorView");
        phone.tap("\"" + hex + "\"");
        phone.tap("\"OK\"");
    }

    /** Taps the row of that track once the list shows it, and that item of its menu. */
    private void row(String name, String item) throws Exception {
        // Lists can fill after the screen opens, so this waits up to 5 s for the row, then taps
        // the row and the named item in the menu it opens.
        assertTrue(phone.waitUntil(() -> seen(name) != null, 5000));
        phone.tap("\"" + name + "\"");
        phone.tap("\"" + item + "\"");
    }

    private boolean until(BooleanSupplier condition) throws Exception {
        // Polls the condition for up to 10 s.
        return phone.waitUntil(condition, 10000);
    }

    private boolean backedUp(String id) throws Exception {
        // A track counts as backed up once its backup_id is no longer the string "0".
        return until(() -> !"0".equals(track(id, "backup_id")));
    }

    private static String kml(File kmz) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(kmz))) {
            // The KMZ's first entry must be named track_export.kml; it is returned as UTF-8 text.
            assertEquals("track_export.kml", zip.getNextEntry().getName());
            return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A KML with a POI and a line (the three COAST points) named so, in a folder. */
    private static String kmlText(String line) {
        // The POI is Boya roja with styleUrl #marker. The line carries a TimeStamp, which one test
        // strips to make the line undated.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Folder><name>Salida</name><Placemark><name>Boya roja</name><styleUrl>#marker</styleUrl>"
                + "<Point><coordinates>-58.30,-34.60,0</coordinates></Point></Placemark>"
                + "<Placemark><name>" + line + "</name><TimeStamp><when>2024-03-15T14:00:00Z</when></TimeStamp><LineString>"
                + "<coordinates>-58.30,-34.60,0 -58.29,-34.60,0 -58.29,-34.61,0</coordinates></LineString></Placemark>"
                + "</Folder></Document></kml>";
    }

    /** A track the stub keeps: its record and its KMZ. */
    private static void cloudTrack(int id, String name, String email, int scope) throws Exception {
        // Writes the stub's record as <id>.json and the KMZ as track_<id>.kmz in the stub's tracks
        // dir, the same layout the backup tests read back.
        File dir = new File(Stub.data(), "tracks");
        dir.mkdirs();
        Files.writeString(new File(dir, id + ".json").toPath(), "{\"backup_id\":" + id + ",\"name\":\"" + name
                + "\",\"email\":\"" + email + "\",\"stamp\":\"2024-03-15 14:00:00\",\"length\":2028.0,\"scope\":" + scope + "}");
        // The KMZ holds one entry, named track_export.kml as kml() expects, with a line named
        // after the track.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "track_" + id + ".kmz")))) {
            zip.putNextEntry(new ZipEntry("track_export.kml"));
            zip.write(kmlText(name).getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void recordingFromTheFeederDrawsTheLineAndStopSavesTheNamedColouredTrack() throws Exception {
        start();
        // The feeder plays the ownship NMEA file over TCP and is stopped in finally, even when an
        // assertion fails.
        Feeder feeder = Feeder.start("tcp", "stubs/data/nmea/ownship.nmea", 4);
        try {
            connect(feeder, "aisModeDeviceRadio");
            // Waits until the service's latitude is within 0.01 degrees of -34.606, showing the
            // feed's positions have reached the service.
            assertTrue(phone.waitUntil(() -> Math.abs(service().getLatitude() + 34.606) < 0.01, 10000));
            // Takes the log gathered so far, so the next takeLog holds only what starting the
            // recording logs.
            phone.takeLog();
            phone.menu("action_rec_track");
            assertTrue(phone.screen().contains("[icon menu_rec_active]"));
            assertTrue(phone.takeLog().contains("toast: Grabación de track iniciada"));
            // At least three points must be drawn in the recording colour before the recording is
            // stopped.
            assertTrue(phone.waitUntil(() -> points(RECORDING) >= 3, 10000));
            phone.menu("action_rec_track");
        } finally {
            feeder.stop();
        }
        assertTrue(phone.screen().contains("[icon menu_rec]"));
        // Once stopped, the recording's line is gone from the chart.
        assertEquals(0, points(RECORDING));
        phone.type("nameView", "Paseo");
        colour("#FF0000");
        phone.tap("\"Aceptar\"");
        // The save dialog, titled Track grabado, is closed after a successful save.
        assertNull(seen("Track grabado"));
        // Exactly one saved row with the chosen name and colour, scope -1 (not backed up), owned
        // by the phone's user.
        String[] ids = column(T, "name = 'Paseo' AND color = '#FF0000' AND scope = -1 AND owner = '" + Phone.USER + "'", "_id");
        assertEquals(1, ids.length);
        assertTrue(lons(ids[0]).length >= 2);
    }

    @Test
    public void aRecordedTrackIsNotSavedWithItsNameLeftEmpty() throws Exception {
        start();
        fix(-34.6, -58.3, 90);
        phone.menu("action_rec_track");
        phone.waitFor(300);
        // The recording's id and the name it got at start, so the failed save can be shown to
        // leave the name unchanged.
        String id = String.valueOf(service().getTrackId()), name = track(id, "name");
        phone.menu("action_rec_track");
        // With an empty name, Aceptar only shows the required-fields toast, keeps the dialog open
        // and leaves the row as it was.
        phone.type("nameView", "");
        phone.takeLog();
        phone.tap("\"Aceptar\"");
        assertTrue(phone.takeLog().contains("toast: Campos Requeridos!"));
        assertNotNull(seen("Track grabado"));
        assertEquals(name, track(id, "name"));
    }

    @Test
    public void aPointIsKeptOnACourseChangeAfterTheSettingsSecondsAndMetresAndTheDialogBacksUp() throws Exception {
        // Points are then kept only after at least 2 s and 50 m from the last kept one; the
        // positions below sit on either side of those limits.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putInt("trackingSeconds", 2).putInt("trackingMeters", 50).commit();
        start();
        double lat = -34.6, m = 1 / 91610.0;   // a metre eastwards, in degrees of longitude
        fix(lat, -58.3, 180);
        phone.menu("action_rec_track");
        // Waiting past 2 s lets the next position that is far enough be kept.
        phone.waitFor(2100);
        fix(lat, -58.3 + 20 * m, 90);    // 20 m: too near
        fix(lat, -58.3 + 120 * m, 90);   // kept
        fix(lat, -58.3 + 300 * m, 45);   // under 2 s since the last one
        phone.waitFor(2100);
        fix(lat, -58.3 + 400 * m, 45);   // kept
        fix(lat, -58.3 + 500 * m, 45);   // the same course as the last one kept
        String id = String.valueOf(service().getTrackId());
        phone.menu("action_rec_track");   // the last position is kept on stop
        phone.waitFor(300);
        // The kept longitudes are the start position, the 120 m and 400 m positions, and the 500 m
        // one added on stop; the 20 m, the early 300 m and the same-course positions are dropped.
        double[] expected = {-58.3, -58.3 + 120 * m, -58.3 + 400 * m, -58.3 + 500 * m};
        String[] kept = lons(id);
        assertEquals(expected.length, kept.length);
        // Compared as numbers within 1e-4 degrees; with m = 1/91610, that is about 9 m.
        for (int i = 0; i < kept.length; i++) assertEquals(expected[i], Double.parseDouble(kept[i]), 1e-4);

        // The dialog shown after stop takes a private backup; Ver saves it, and the test then
        // checks the upload, scope 0, and four points drawn in the colour the backup-all test
        // finds for a track with none.
        phone.check("backupCheckBox");
        phone.check("scopePrivateRadio");
        phone.tap("\"Ver\"");
        assertTrue(backedUp(id));
        assertEquals("0", track(id, "scope"));
        assertTrue(until(() -> points(0xFFD81B60) == 4));
    }

    @Test
    public void theTracksScreenShowsHidesAndGoesToALocalTrack() throws Exception {
        start();
        // Seeded green so that points(0xFF00FF00) can find its line once it is drawn.
        String id = track("Costa", Phone.USER, "#00FF00");
        tracksScreen();
        row("Costa", "Mostrar");
        assertEquals("1", track(id, "showing"));
        // The eye icon in the row shows the track is now on the chart.
        assertTrue(phone.screen().contains("#eyeView [image baseline_remove_red_eye_24]"));
        row("Costa", "Ocultar");
        assertEquals("0", track(id, "showing"));
        row("Costa", "Ir a");
        // Ir a centres the map on the track's first point, (-34.60, -58.30).
        LatLong center = ((MapView) Phone.find("mapView")).getModel().mapViewPosition.getCenter();
        assertEquals(-34.60, center.latitude, 1e-6);
        assertEquals(-58.30, center.longitude, 1e-6);
        // The track was hidden just before, yet its three points get drawn, so Ir a also shows the
        // track.
        assertTrue(until(() -> points(0xFF00FF00) == 3));
    }

    @Test
    public void deleteRemovesATrackButNotTheOneRecordingAndDeleteAllAsksFirst() throws Exception {
        start();
        fix(-34.6, -58.3, 90);
        String old = track("Viejo", Phone.USER, null);
        phone.menu("action_rec_track");
        phone.waitFor(300);
        // The recording track's name, which the tracks list shows it under.
        String recording = column(T, "_id = " + service().getTrackId(), "name")[0];
        tracksScreen();
        // For the track being recorded, Eliminar only shows the Eliminar track dialog, and after
        // Aceptar the row is still there.
        row(recording, "Eliminar");
        assertNotNull(seen("Eliminar track"));
        phone.tap("\"Aceptar\"");
        assertEquals(1, count(T, "name = '" + recording + "'"));
        // An ordinary track goes at once, with its points and with no dialog.
        row("Viejo", "Eliminar");
        assertEquals(0, count(T, "_id = " + old));
        assertEquals(0, count(P, "track_id = " + old));
        assertNull(seen("Viejo"));
        // Delete all asks first, then removes every track row, the recording's included, and the
        // list drops it.
        phone.menu("action_track_remove_all");
        assertNotNull(seen("¿Eliminar todos los tracks?"));
        phone.tap("\"Aceptar\"");
        assertEquals(0, count(T, null));
        assertTrue(phone.waitUntil(() -> seen(recording) == null, 3000));
    }

    @Test
    public void renamingATrackSavesItsNameAndColourAndTheTickedBackupUploadsAllItsPoints() throws Exception {
        start();
        String id = track("Costa", Phone.USER, null);
        tracksScreen();
        row("Costa", "Renombrar");
        // The rename dialog opens with the current name filled in.
        assertTrue(phone.screen().contains("#nameView \"Costa\""));
        phone.type("nameView", "Costa Norte");
        colour("#0000FF");
        phone.check("backupCheckBox");
        phone.check("scopePrivateRadio");
        phone.tap("\"Guardar\"");
        // scope = 0 because the private radio was ticked.
        assertEquals(1, count(T, "_id = " + id + " AND name = 'Costa Norte' AND color = '#0000FF' AND scope = 0"));
        assertTrue(phone.waitUntil(() -> seen("Costa Norte") != null, 3000));
        assertTrue(backedUp(id));
        assertEquals("0", track(id, "sync"));
        // The stub keeps the uploaded KMZ as track_<backup_id>.kmz, and its KML must hold all
        // three seeded points.
        String kml = kml(new File(Stub.data(), "tracks/track_" + track(id, "backup_id") + ".kmz"));
        assertTrue(kml, kml.contains(COAST_KML));
    }

    @Test
    public void sharingATrackHandsItsKmzToTheShareSheet() throws Exception {
        start();
        track("Costa", Phone.USER, null);
        tracksScreen();
        row("Costa", "Compartir");
        // The KMZ is written before the chooser starts, so the test waits for the first started
        // intent.
        assertTrue(phone.waitUntil(() -> !phone.startedIntents().isEmpty(), 5000));
        Intent chooser = phone.startedIntents().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and its stream is a content
        // URI from the app's provider.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.google-earth.kmz", send.getType());
        Uri kmz = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ibc.mobile.sport.provider", kmz.getAuthority());
        // That URI's last segment names the KMZ file under the app's Temp dir.
        String kml = kml(new File(Phone.app().getFilesDir(), "Temp/" + kmz.getLastPathSegment()));
        assertTrue(kml.contains("<name>Costa</name>") && kml.contains(COAST_KML));
    }

    @Test
    public void backupUploadsAnOwnTrackWithItsScopeAndKeepsItsBackupId() throws Exception {
        start();
        String id = track("Costa", Phone.USER, null);
        track("Ajeno", "otro@example.org", null);
        tracksScreen();
        // Another owner's track offers Compartir but neither Respaldar nor Renombrar.
        assertTrue(phone.waitUntil(() -> seen("Ajeno") != null, 5000));
        phone.tap("\"Ajeno\"");
        assertNotNull(seen("Compartir"));
        assertNull(seen("Respaldar"));
        assertNull(seen("Renombrar"));
        phone.back();
        row("Costa", "Respaldar");
        // Backing up with the public radio gives scope 1, uploaded under the phone's user.
        phone.check("radioPublic");
        phone.tap("\"Aceptar\"");
        assertTrue(backedUp(id));
        assertEquals("1", track(id, "scope"));
        String backup = track(id, "backup_id");
        // The stub keeps the record as <backup_id>.json, holding the name, scope and email sent.
        String record = new String(Files.readAllBytes(new File(Stub.data(), "tracks/" + backup + ".json").toPath()));
        assertTrue(record, record.contains("\"name\":\"Costa\"") && record.contains("\"scope\":1")
                && record.contains("\"email\":\"" + Phone.USER + "\""));
        assertTrue(phone.screen().contains("#backupView [image baseline_backup_24]"));
        phone.tap("\"Costa\"");
        // Once backed up, the track's menu no longer offers Respaldar.
        assertNull(seen("Respaldar"));
        phone.tap("\"Renombrar\"");   // opens with the backup ticked; saved untouched, the scope stays
        assertTrue(phone.screen().contains("#backupCheckBox \"Respaldar\" [checked]"));
        phone.tap("\"Guardar\"");
        assertEquals("1", track(id, "scope"));
    }

    @Test
    public void backupAllUploadsATrackWithNoColourInTheDefaultTrackColourNotThePreviousTracks() throws Exception {
        start();
        String red = track("Rojo", Phone.USER, "#FF0000"), plain = track("Costa", Phone.USER, null);
        tracksScreen();
        assertTrue(phone.waitUntil(() -> seen("Costa") != null, 5000));
        phone.menu("action_backup_all_tracks");
        phone.tap("\"Aceptar\"");
        assertTrue(backedUp(red) && backedUp(plain));
        // i = 0 reads the red track's record and i = 1 the record of the track without a colour.
        String[] records = new String[2];
        for (int i = 0; i < 2; i++) records[i] = Files.readString(new File(Stub.data(), "tracks/"
                + track(i == 0 ? red : plain, "backup_id") + ".json").toPath());
        assertTrue(records[0], records[0].contains("\"color\":\"#FF0000\""));
        assertTrue(records[1], records[1].contains("\"color\":\"#D81B60\""));   // R.color.colorTrack
    }

    @Test
    public void theCloudTabFindsTracksByNameAndScopeInstallsOneAndDeletesAnOwnOne() throws Exception {
        start();
        // Two stub tracks: Delta, the user's own and private (scope 0), and Isla, another owner's
        // and public (scope 1).
        cloudTrack(9001, "Delta", Phone.USER, 0);
        cloudTrack(9002, "Isla", "otro@example.org", 1);
        tracksScreen();
        cloudTab();
        phone.type("searchEditText", "isla");
        phone.tap("scopePublicButton");
        assertTrue(phone.waitUntil(() -> seen("Isla") != null, 5000));
        // The search reaches the stub with the typed pattern and the chosen scope in its query.
        assertTrue(Stub.log().contains("pattern=isla&scope=1"));
        phone.tap("\"Isla\"");
        // Another owner's cloud track offers no Eliminar.
        assertNull(seen("Eliminar"));
        phone.tap("\"Instalar\"");
        // Installed as a local track of its original owner with scope -1, while keeping the stub's
        // backup_id 9002.
        String where = "name = 'Isla' AND owner = 'otro@example.org' AND scope = -1 AND backup_id = 9002";
        assertTrue(until(() -> count(T, where) == 1));
        // All three KMZ points become track points.
        assertEquals(3, lons(column(T, where, "_id")[0]).length);
        assertTrue(phone.waitUntil(() -> ((ViewPager2) Phone.find("view_pager")).getCurrentItem() == 0, 5000));   // back on the list
        cloudTab();
        phone.type("searchEditText", "delt");
        phone.tap("scopePrivateButton");
        assertTrue(phone.waitUntil(() -> seen("Delta") != null, 5000));
        // Deleting an own cloud track removes the stub's record file and drops the row from the
        // list.
        row("Delta", "Eliminar");
        assertTrue(phone.waitUntil(() -> !new File(Stub.data(), "tracks/9001.json").exists() && seen("Delta") == null, 5000));
    }

    @Test
    public void kmlImportLoadsLinesOnTracksPointsOnPoisAndAnExportedKmzBack() throws Exception {
        start();
        // The KML also holds a POI description with a web image, and a placemark without geometry
        // before the line.
        File kml = new File(Phone.app().getCacheDir(), "salida.kml");
        // with a web image in the POI's notes and a placemark without geometry before the line
        Files.writeString(kml.toPath(), kmlText("Costanera")
                .replace("<styleUrl>", "<description><![CDATA[Roja<img src='http://x/y.png'>]]></description><styleUrl>")
                .replace("</Point></Placemark>", "</Point></Placemark><Placemark><name>Nota</name></Placemark>"));
        tracksScreen();
        // The tracks import takes only lines: one Costanera track is added and no waypoint.
        phone.menu("action_kml_tracks");
        phone.pick(kml.getPath());
        assertTrue(until(() -> count(T, "name = 'Costanera'") == 1));
        assertEquals(0, count(IbcProvider.WAYPOINT_URI, null));
        assertTrue(phone.waitUntil(() -> seen("Costanera") != null, 3000));
        String id = column(T, "name = 'Costanera'", "_id")[0];

        phone.back();
        phone.tap("rightMenuButton");
        phone.tap("\"Puntos\"");
        phone.menu("action_kml_points");
        phone.pick(kml.getPath());
        // The points import takes only the POI: the icon is the styleUrl without #, the notes are
        // the description text without the image, and no track is added.
        assertTrue(until(() -> count(IbcProvider.WAYPOINT_URI, "name = 'Boya roja' AND icon = 'marker' AND notes = 'Roja'") == 1));
        assertTrue(phone.waitUntil(() -> seen("Boya roja") != null, 3000));
        assertEquals(1, count(T, null));

        phone.back();
        tracksScreen();
        // Sharing writes Temp/track_export.kmz, which is copied into the cache dir and imported
        // back.
        row("Costanera", "Compartir");
        assertTrue(phone.waitUntil(() -> !phone.startedIntents().isEmpty(), 5000));
        File kmz = new File(Phone.app().getCacheDir(), "costanera.kmz");
        Files.copy(new File(Phone.app().getFilesDir(), "Temp/track_export.kmz").toPath(), kmz.toPath());
        phone.menu("action_kml_tracks");
        phone.pick(kmz.getPath());
        // Importing the exported KMZ adds a second Costanera whose longitudes and latitudes match
        // the first's, point for point in _id order.
        assertTrue(until(() -> count(T, "name = 'Costanera'") == 2));
        String back = column(T, "name = 'Costanera' AND _id <> " + id, "_id")[0];
        assertEquals(List.of(lons(id)), List.of(lons(back)));
        assertEquals(List.of(column(P, "track_id = " + id, "latitude")),
                List.of(column(P, "track_id = " + back, "latitude")));
    }

    @Test
    public void anUndatedKmlLineTakingTheTopRowOfTheTracksListShowsNoDate() throws Exception {
        start();
        track("Costa", Phone.USER, null);
        File kml = new File(Phone.app().getCacheDir(), "delta.kml");
        // The regex removes the TimeStamp element, leaving the line undated.
        Files.writeString(kml.toPath(), kmlText("Delta").replaceAll("<TimeStamp>.*</TimeStamp>", ""));
        tracksScreen();
        // Waits for the seeded track's start stamp to show in the list.
        assertTrue(phone.waitUntil(() -> seen("15/03/2024 14:00") != null, 5000));
        phone.menu("action_kml_tracks");
        phone.pick(kml.getPath());
        assertTrue(until(() -> seen("Delta") != null));   // the top row, drawn in the row view Costa had
        // The reused row view must show an empty date rather than Costa's, while Costa's own row
        // keeps its date.
        assertEquals("", ((TextView) ((View) seen("Delta").getParent()).findViewById(R.id.iniStampView)).getText().toString());
        assertEquals("15/03/2024 14:00", ((TextView) ((View) seen("Costa").getParent()).findViewById(R.id.iniStampView)).getText().toString());
    }

    @Test
    public void aTrackedAisTargetsLineIsKeptAsATrack() throws Exception {
        start();
        // MMSI of the target that this test follows in the traffic feed.
        int breeze = 636091234;
        Feeder feeder = Feeder.start("tcp", "stubs/data/ais/traffic.nmea", 20);
        try {
            connect(feeder, "aisModeShipRadio");
            LocationService service = service();
            MapView map = (MapView) Phone.find("mapView");
            // Allows up to 30 s for the service to know the target and for the chart to show its
            // marker.
            assertTrue(phone.waitUntil(() -> service.getAisMap().containsKey(breeze) && line(AisMarker.class, breeze) != null, 30000));
            AisVesselModel v = service.getAisMap().get(breeze);
            // Converts the target's position to map pixels and adds the map's on-screen offset,
            // giving the screen point of its marker.
            Point p = map.getMapViewProjection().toPixels(new LatLong(v.latitude, v.longitude));
            int[] at = new int[2];
            map.getLocationOnScreen(at);
            phone.press(at[0] + (float) p.x, at[1] + (float) p.y);   // the target's window
            phone.tap("recTargetButton");
            assertTrue(phone.screen().contains("#recTargetButton [image menu_rec_active]"));
            // The service maps the tracked MMSI to the id of the track it records into.
            assertTrue(phone.waitUntil(() -> service.getTrackedMmsi().containsKey(breeze), 3000));
            String id = String.valueOf(service.getTrackedMmsi().get(breeze));
            assertTrue(phone.waitUntil(() -> {   // the target's line on the chart, point for point
                IdentifiedPolyline line = (IdentifiedPolyline) line(IdentifiedPolyline.class, breeze);
                // The chart's line must have as many points as the track has rows, and at least
                // two.
                return line != null && lons(id).length >= 2 && line.getLatLongs().size() == lons(id).length;
            }, 30000));
            phone.tap("recTargetButton");
        } finally {
            feeder.stop();
        }
        phone.type("nameView", "Breeze");
        phone.tap("\"Aceptar\"");
        assertEquals(1, count(T, "name = 'Breeze' AND owner = 'noowner@owner.example' AND scope = -1"));
    }
}
