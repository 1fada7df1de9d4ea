/*
 * Covers the point-of-interest features of the main activity under Robolectric, against a stub
 * server shared by the class. Tests create POIs through the marker button and its sheet (newPoi),
 * then reach them by a long press at the chart centre (pressCentre) or from the list behind the
 * right drawer (openList). Results are checked in three places: the waypoint table through the
 * content provider (rows), the chart's markers (markers), and the stub's log and pois folder
 * (stubPois). Two tests seed that folder with JSON files before the app starts, so the cloud tab
 * has POIs to list that another user owns.
 */
package ibc.mobile.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.host.Phone;
import ibc.mobile.sport.host.PhoneContextImpl;
import ibc.mobile.sport.host.Stub;
import ibc.mobile.sport.overlay.SafeMarker;
import ibc.mobile.sport.services.LocationService;
import ibc.mobile.sport.utils.Constants;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

/** POIs: the sheet on the chart, symbols, the POI list, sharing, backup, the cloud tab and KML import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PoisTest {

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

    private static MapView map() {
        return (MapView) Phone.find("mapView");
    }

    /** The waypoint rows as "name|icon|lat|lon|showing|scope|backup_id|owner", newest first. */
    private static List<String> rows() {
        List<String> out = new ArrayList<>();
        // _id DESC puts the newest row first, so index 0 is the last POI saved; Locale.ROOT keeps
        // a dot as the decimal separator under any default locale.
        try (Cursor c = Phone.app().getContentResolver().query(IbcProvider.WAYPOINT_URI, new String[]{"name", "icon",
                "latitude", "longitude", "showing", "scope", "backup_id", "owner"}, null, null, "_id DESC")) {
            while (c.moveToNext()) {
                // Coordinates are rounded to four decimals, so -34.60600001 prints as -34.6060.
                out.add(c.getString(0) + "|" + c.getString(1) + "|" + String.format(Locale.ROOT, "%.4f|%.4f",
                        c.getDouble(2), c.getDouble(3)) + "|" + c.getInt(4) + "|" + c.getInt(5) + "|" + c.getInt(6)
                        + "|" + c.getString(7));
            }
        }
        return out;
    }

    /** The POI markers on the chart (their ids). */
    private static List<Integer> markers() {
        List<Integer> ids = new ArrayList<>();
        for (Layer layer : map().getLayerManager().getLayers()) {
            // Only SafeMarker layers with a positive getMmsi() are counted, and the tests compare
            // these values with waypoint row ids; all other layers are skipped.
            if (layer instanceof SafeMarker && ((SafeMarker) layer).getMmsi() > 0) ids.add(((SafeMarker) layer).getMmsi());
        }
        return ids;
    }

    private static String text(String id) {
        return ((TextView) Phone.find(id)).getText().toString();
    }

    private static String stubPois() throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] files = new File(Stub.data(), "pois").listFiles();
        // listFiles gives null when the folder does not exist, which yields an empty string
        // instead of an exception.
        if (files != null) for (File f : files) sb.append(Files.readString(f.toPath(), StandardCharsets.UTF_8));
        return sb.toString();
    }

    private static LocationService service() {
        return PhoneContextImpl.service(LocationService.class);
    }

    /** A new POI at the chart centre through the marker button and the sheet; minutes of latitude if given. */
    private void newPoi(String name, String latMinutes, boolean backup) throws Exception {
        // The sheet starts at the chart centre; typing minutes replaces only the latitude minutes,
        // and the closing wait gives the save time to reach the table and the chart.
        phone.tap("markerView");
        phone.type("nameView", name);
        if (latMinutes != null) phone.type("latMinutesView", latMinutes);
        if (backup) phone.check("backupCheckBox");
        phone.tap("saveButton");
        phone.waitFor(300);
    }

    /** A long press on the POI under the crosshair (the chart centres on the POI it shows). */
    private void pressCentre() throws Exception {
        int[] at = new int[2];
        map().getLocationOnScreen(at);
        // Screen coordinates of the map's middle, where the crosshair sits: the map's on-screen
        // origin plus half its width and height.
        phone.press(at[0] + map().getWidth() / 2f, at[1] + map().getHeight() / 2f);
    }

    private void openList() throws Exception {
        phone.tap("rightMenuButton");
        phone.tap("\"Puntos\"");
        phone.waitFor(300);
    }

    /** Ticks the check box of the list row showing that name. */
    private void checkRow(String name) throws Exception {
        ((View) Phone.find("\"" + name + "\"").getParent().getParent()).findViewById(R.id.checkBox).performClick();
        // Settling after the click lets the list show the checked state before the next row or
        // menu action.
        phone.settle();
    }

    private boolean toast(String text) {
        return phone.takeLog().contains("toast: " + text);
    }

    @Test
    public void aNewPoiAtTheChartCentreIsStoredWithItsSymbolAndShownWithItsLabel() throws Exception {
        phone.start(ITripActivity.class.getName());
        // The centre is read before the POI is made, because the new POI is expected at exactly
        // that point.
        LatLong centre = map().getModel().mapViewPosition.getCenter();
        phone.tap("markerView");
        assertEquals("POI 1", text("nameView"));
        phone.type("nameView", "Boya Norte");
        phone.tap("markIconButton");
        assertNotNull(Phone.find("iconGridView"));
        phone.touch(90, 60);   // the first symbol of the grid
        assertNull(Phone.find("iconGridView"));
        // The icon button now shows the chosen symbol's drawable, anchorage, and the grid has
        // closed.
        assertTrue(phone.screen().contains("#markIconButton [image anchorage]"));
        phone.tap("saveButton");
        // The first POI gets id 1; its row must show showing 1, scope -1, backup id 0 and the
        // current user as owner.
        assertTrue(phone.waitUntil(() -> markers().contains(1), 3000));
        assertEquals(String.format(Locale.ROOT, "[Boya Norte|anchorage|%.4f|%.4f|1|-1|0|%s]",
                centre.latitude, centre.longitude, Phone.USER), rows().toString());
        assertNull(Phone.find("saveButton"));
    }

    @Test
    public void aLongPressOnAPoiEditsItNavigatesToItAndDeletesIt() throws Exception {
        phone.start(ITripActivity.class.getName());
        newPoi("Faro", null, false);
        pressCentre();
        assertEquals("Faro", text("nameView"));
        phone.type("nameView", "Faro Sur");
        phone.tap("markIconButton");
        phone.touch(270, 60);   // the second symbol
        phone.type("latMinutesView", "40.000");   // typed, then Save straight away
        phone.tap("saveButton");
        // Latitude minutes of 40.000 give 34 + 40/60 = 34.6667 degrees south, so -34.6667, while
        // the longitude stays at the centre's -58.2880.
        assertEquals("[Faro Sur|dome|-34.6667|-58.2880|1|-1|0|" + Phone.USER + "]", rows().toString());
        // The chart recentres on the edited POI, which keeps the later long presses at the centre
        // landing on it.
        assertEquals(-34.6667, map().getModel().mapViewPosition.getCenter().latitude, 1e-4);

        pressCentre();
        // The first tap on navigate starts routing to waypoint 1 with a toast; a second tap on the
        // same POI ends the routing.
        phone.tap("navButton");
        assertTrue(toast("Navegación iniciada"));
        assertTrue(phone.waitUntil(() -> service().isRouting() && Integer.valueOf(1).equals(service().getWptId()), 10000));
        phone.back();
        pressCentre();
        phone.tap("navButton");
        assertTrue(phone.waitUntil(() -> !service().isRouting(), 3000));
        phone.back();

        pressCentre();
        // Deleting must remove both the row and the marker with id 1.
        phone.tap("deleteButton");
        assertTrue(rows().isEmpty());
        assertFalse(markers().contains(1));
    }

    @Test
    public void thePoiListShowsNewestFirstHidesShowsGoesToNavigatesSharesAndDeletes() throws Exception {
        phone.start(ITripActivity.class.getName());
        newPoi("Faro", null, false);
        newPoi("Boya", "40.000", false);
        openList();
        String screen = phone.screen();
        // Boya, saved later, is listed above Faro; its longitude prints in degrees and minutes,
        // with 0.2880 × 60 = 17.280'.
        assertTrue(screen, screen.indexOf("\"Boya\"") < screen.indexOf("\"Faro\"")
                && screen.contains("\"34°40.000'S 58°17.280'W\""));

        phone.tap("\"Faro\"");
        phone.tap("\"Ocultar\"");
        // Rows are newest first, so index 1 is Faro; hiding sets showing to 0 and swaps the eye
        // icon.
        assertTrue(rows().get(1).startsWith("Faro|marker|-34.6060|-58.2880|0|"));
        assertTrue(phone.screen().contains("#eyeView [image baseline_visibility_off_24]"));
        phone.tap("\"Faro\"");
        // Going to the POI opens its sheet and makes it visible again, setting showing back to 1.
        phone.tap("\"Ir a\"");
        assertTrue(phone.waitUntil(() -> Phone.find("saveButton") != null, 2000));
        assertEquals("Faro", text("nameView"));
        assertTrue(rows().get(1).startsWith("Faro|marker|-34.6060|-58.2880|1|"));
        phone.back();

        openList();
        phone.tap("\"Boya\"");
        phone.tap("\"Iniciar navegación\"");
        // Boya is the second POI saved, so navigation must target waypoint id 2.
        assertTrue(phone.waitUntil(() -> Integer.valueOf(2).equals(service().getWptId()), 3000));

        openList();
        // Sharing with nothing checked only raises a toast; with both rows checked it starts an
        // intent whose EXTRA_INTENT is an ACTION_SEND carrying the kmz.
        phone.menu("action_share_selected_pois");
        assertTrue(toast("No hay elementos seleccionados"));
        checkRow("Boya");
        checkRow("Faro");
        phone.menu("action_share_selected_pois");
        assertTrue(phone.waitUntil(() -> !phone.startedIntents().isEmpty(), 5000));
        Intent send = phone.startedIntents().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("pois_export.kmz"));
        // The kmz in the temporary folder is a zip whose KML entry must name both POIs.
        try (ZipFile kmz = new ZipFile(new File(Constants.TMP_FOLDER, "pois_export.kmz"))) {
            String kml = new String(kmz.getInputStream(kmz.getEntry("pois_export.kml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(kml, kml.contains("Faro") && kml.contains("Boya"));
        }

        // Deleting the checked rows asks for confirmation, then clears both the table and the
        // list.
        phone.menu("action_delete_selected_pois");
        phone.tap("\"Confirmar\"");
        assertTrue(rows().isEmpty());
        assertNull(Phone.find("\"Faro\""));
    }

    @Test
    public void backupSendsTheChosenPoisGzippedAndStoresTheirBackupId() throws Exception {
        phone.start(ITripActivity.class.getName());
        newPoi("Baliza respaldo", null, true);   // saved with backup: sent at once
        // A row ending in |0| plus the owner still has backup id 0; waiting until it no longer
        // does shows the server's id was stored.
        assertTrue(phone.waitUntil(() -> !rows().get(0).endsWith("|0|" + Phone.USER), 5000));
        newPoi("Muelle respaldo", "40.000", false);
        openList();
        phone.tap("\"Muelle respaldo\"");
        phone.tap("\"Respaldar\"");
        phone.tap("\"Aceptar\"");   // private
        // Rows are newest first, so index 0 is now the second POI, backed up from the list.
        assertTrue(phone.waitUntil(() -> !rows().get(0).endsWith("|0|" + Phone.USER), 5000));
        assertTrue(toast("Respaldo completado"));
        assertTrue(Stub.log().contains("POST maps.example/api/send-pois -> 200"));
        String stub = stubPois();
        assertTrue(stub, stub.contains("Baliza respaldo") && stub.contains("Muelle respaldo"));
        // the list is refreshed: the row shows its backup
        assertTrue(phone.screen().contains("#backupView [image baseline_backup_24]"));
        phone.tap("\"Muelle respaldo\"");
        assertNull(Phone.find("\"Respaldar\""));   // not offered again
    }

    @Test
    public void theCloudTabSearchesByPatternInstallsAndDeletesOnTheServer() throws Exception {
        phone.start(ITripActivity.class.getName());
        newPoi("Nube A", null, true);
        newPoi("Nube B", "40.000", true);
        // Both POIs are saved with backup, and every row must have a backup id before they are
        // deleted locally, so afterwards they exist only on the server.
        assertTrue(phone.waitUntil(() -> rows().stream().noneMatch(r -> r.endsWith("|0|" + Phone.USER)), 5000));
        openList();
        checkRow("Nube A");
        checkRow("Nube B");
        phone.menu("action_delete_selected_pois");
        phone.tap("\"Confirmar\"");
        assertTrue(rows().isEmpty());

        phone.tap("\"Nube\"");
        // The Nube tab fetches its list from the stub, and both names must appear.
        assertTrue(phone.waitUntil(() -> Phone.find("\"Nube A\"") != null && Phone.find("\"Nube B\"") != null, 5000));
        phone.type("searchEditText", "nube a");
        phone.tap("searchButton");
        // The pattern reaches the server URL-encoded, with the space as %20 and scope=0, and Nube
        // B must drop out of the list.
        assertTrue(phone.waitUntil(() -> Phone.find("\"Nube B\"") == null
                && Stub.log().contains("/api/pois?email=someone%40example.org&pattern=nube%20a&scope=0 -> 200"), 5000));
        phone.tap("\"Nube A\"");
        phone.tap("\"Instalar\"");
        assertTrue(phone.waitUntil(() -> rows().size() == 1 && Phone.find("list") != null, 5000));   // back on the local tab
        // An installed POI comes back hidden (showing 0), with scope 0 and a positive backup id
        // from the server.
        assertTrue(rows().get(0), rows().get(0).matches("Nube A\\|marker\\|-34\\.6060\\|-58\\.2880\\|0\\|0\\|[1-9]\\d*\\|" + Phone.USER));

        phone.tap("\"Nube\"");
        assertTrue(phone.waitUntil(() -> Phone.find("\"Nube B\"") != null, 5000));
        phone.tap("\"Nube B\"");
        phone.tap("\"Eliminar\"");
        // the list comes again from the server: the installed one stays, shown as installed
        assertTrue(phone.waitUntil(() -> Phone.find("\"Nube B\"") == null && Phone.find("\"Nube A\"") != null, 5000));
        assertTrue(Stub.log().contains("/api/delete-poi?id="));
        assertFalse(stubPois().contains("Nube B"));
        // A POI already installed is listed with its check box disabled.
        assertFalse(((View) Phone.find("\"Nube A\"").getParent().getParent()).findViewById(R.id.checkBox).isEnabled());
    }

    @Test
    public void anotherUsersPublicPoiInstallsReadOnlyAndABackupOfAllSendsOnlyOwnPois() throws Exception {
        // Seeds the stub with a public POI (scope 1) with id 900, owned by another user, before
        // the app starts.
        new File(Stub.data(), "pois").mkdirs();
        Files.writeString(new File(Stub.data(), "pois/900.json").toPath(), "{\"backup_id\":900,\"name\":\"Faro ajeno\","
                + "\"notes\":\"\",\"email\":\"otra@example.org\",\"scope\":1,\"latitude\":\"-34.5\",\"longitude\":\"-58.3\","
                + "\"stamp\":\"2024-01-01 10:00:00\",\"icon\":\"light\"}");
        phone.start(ITripActivity.class.getName());
        newPoi("Propio", null, false);
        openList();
        phone.tap("\"Nube\"");
        // Switching the cloud tab to public scope is needed for the seeded POI to be listed.
        phone.tap("scopePublicButton");
        assertTrue(phone.waitUntil(() -> Phone.find("\"Faro ajeno\"") != null, 5000));
        phone.tap("\"Faro ajeno\"");
        assertNull(Phone.find("\"Eliminar\""));   // only the owner may delete it on the server
        phone.tap("\"Instalar\"");
        assertTrue(phone.waitUntil(() -> rows().size() == 2, 5000));
        // Installing keeps the server's id 900 and the other owner, stored hidden with scope -1;
        // as the newest row it is index 0.
        assertEquals("Faro ajeno|light|-34.5000|-58.3000|0|-1|900|otra@example.org", rows().get(0));

        phone.menu("action_backup_all_pois");
        phone.tap("\"Aceptar\"");
        // Backing up all POIs must give the user's own row (index 1) a backup id and scope 0, and
        // leave the other owner's row exactly as installed.
        assertTrue(phone.waitUntil(() -> !rows().get(1).endsWith("|0|" + Phone.USER), 5000));
        assertTrue(rows().get(1), rows().get(1).startsWith("Propio|marker|-34.6060|-58.2880|1|0|"));
        assertEquals("Faro ajeno|light|-34.5000|-58.3000|0|-1|900|otra@example.org", rows().get(0));

        phone.tap("\"Faro ajeno\"");
        phone.tap("\"Ir a\"");
        assertTrue(phone.waitUntil(() -> Phone.find("nameView") != null, 2000));
        // The sheet of another owner's POI shows that owner and offers no save, delete or backup
        // controls.
        assertEquals("otra@example.org", text("ownerView"));
        assertNull(Phone.find("saveButton"));
        assertNull(Phone.find("deleteButton"));
        assertNull(Phone.find("backupCheckBox"));
    }

    @Test
    public void deletingTheCheckedCloudPoisDeletesOnlyTheUsersOwnOnTheServer() throws Exception {
        new File(Stub.data(), "pois").mkdirs();
        // Three public POIs, one owned by another user and two by the current user, each stored in
        // a JSON file named by its id.
        String[][] pois = {{"910", "Boya ajena", "otra@example.org"}, {"911", "Boya propia", Phone.USER}, {"912", "Muelle propio", Phone.USER}};
        for (String[] p : pois) {
            Files.writeString(new File(Stub.data(), "pois/" + p[0] + ".json").toPath(), "{\"backup_id\":" + p[0] + ",\"name\":\""
                    + p[1] + "\",\"notes\":\"\",\"email\":\"" + p[2] + "\",\"scope\":1,\"latitude\":\"-34.5\",\"longitude\":\"-58.3\","
                    + "\"stamp\":\"2024-01-01 10:00:00\",\"icon\":\"light\"}");
        }
        phone.start(ITripActivity.class.getName());
        openList();
        phone.tap("\"Nube\"");
        phone.tap("scopePublicButton");
        assertTrue(phone.waitUntil(() -> Phone.find("\"Muelle propio\"") != null, 5000));
        // All three are checked, the other owner's one included.
        for (String[] p : pois) checkRow(p[1]);
        phone.menu("action_delete_selected_cloud_pois");
        // the list comes again from the server: the other user's POI stays
        assertTrue(phone.waitUntil(() -> Phone.find("\"Boya ajena\"") != null && Phone.find("\"Boya propia\"") == null
                && Phone.find("\"Muelle propio\"") == null, 5000));
        // Only the current user's files are removed from the stub; the other owner's file stays.
        assertTrue(new File(Stub.data(), "pois/910.json").exists());
        assertFalse(new File(Stub.data(), "pois/911.json").exists() || new File(Stub.data(), "pois/912.json").exists());
    }

    @Test
    public void kmlPointsImportWithThePoisScreenVisibleAddsOnlyItsPoints() throws Exception {
        File kml = new File(Phone.app().getCacheDir(), "puntos.kml");
        // The KML holds a named point with a style, an unnamed point and a line; only the two
        // points are expected to become POIs.
        Files.writeString(kml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\">"
                + "<Document><Placemark><name>Muelle</name><description>amarre</description><styleUrl>#anchorage</styleUrl>"
                + "<Point><coordinates>-58.36,-34.60,0</coordinates></Point></Placemark>"
                + "<Placemark><Point><coordinates>-58.30,-34.55,0</coordinates></Point></Placemark>"
                + "<Placemark><name>Costa</name><LineString><coordinates>-58.3,-34.5,0 -58.2,-34.4,0</coordinates></LineString>"
                + "</Placemark></Document></kml>");
        phone.start(ITripActivity.class.getName());
        newPoi("Faro", null, false);   // dated; its row view is drawn again for an undated one
        openList();
        String date = text("stampView");
        // The POI saved in the app carries a date of the form 00/00/0000 00:00.
        assertTrue(date, date.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        phone.menu("action_kml_points");
        // Answers the file pick with the KML's path.
        phone.pick(kml.getPath());
        assertTrue(phone.waitUntil(() -> Phone.find("\"POI2\"") != null, 5000));
        // KML coordinates are longitude first, so -58.36,-34.60 becomes latitude -34.6000 and
        // longitude -58.3600. The unnamed point is listed as POI2, and as the later insert it
        // comes first. Imported rows are hidden (showing 0) and carry the import's owner, not the
        // user.
        assertEquals("[POI2|marker|-34.5500|-58.3000|0|-1|0|noowner@owner.example, "
                + "Muelle|anchorage|-34.6000|-58.3600|0|-1|0|noowner@owner.example, "
                + "Faro|marker|-34.6060|-58.2880|1|-1|0|" + Phone.USER + "]", rows().toString());
        for (String name : new String[]{"POI2", "Muelle"}) {
            // Imported rows have no stamp, so their stamp view must be empty even where a row view
            // is reused from the dated row.
            assertEquals(name, "", ((TextView) ((View) Phone.find("\"" + name + "\"").getParent()).findViewById(R.id.stampView)).getText().toString());
        }
        // The line string must not be stored as a track, so the track table stays empty.
        try (Cursor c = Phone.app().getContentResolver().query(IbcProvider.TRACK_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void anEmptyNameIsRefusedAndAnOutOfRangeLatitudeIsKeptOffTheChart() throws Exception {
        phone.start(ITripActivity.class.getName());
        phone.tap("markerView");
        phone.type("nameView", "");
        // Saving with an empty name only raises the required-fields toast; the sheet stays open
        // and nothing is stored.
        phone.tap("saveButton");
        assertTrue(toast("Campos Requeridos!"));
        assertNotNull(Phone.find("saveButton"));
        assertTrue(rows().isEmpty());

        phone.type("nameView", "Lejos");
        // 95 degrees plus the centre's 36.360 minutes gives -(95 + 36.360/60) = -95.6060, and the
        // row is stored as typed.
        phone.type("latDegreesView", "95");
        phone.tap("saveButton");
        assertNull(Phone.find("saveButton"));
        assertEquals("[Lejos|marker|-95.6060|-58.2880|1|-1|0|" + Phone.USER + "]", rows().toString());
        phone.waitFor(300);
        // A latitude beyond 90 degrees gets no marker on the chart, while the list still prints
        // its position.
        assertTrue(markers().isEmpty());
        openList();
        assertTrue(phone.screen().contains("\"95°36.360'S 58°17.280'W\""));
    }
}
