/*
 * Robolectric tests that drive the app through the Phone helper, tapping views by id or by shown
 * text, and check the results in the app's SQLite tables, the LocationService state, the files
 * under the app's files dir and the stub server's log and data. A Stub server is started once for
 * the class and shared by every test, while each test gets a fresh Phone that is closed
 * afterwards. Most tests first import the canal GPX or wait for the start-up route set, then act
 * from the Routes screen through a route's popup. Location fixes are pushed through
 * PhoneLocationServices, followed by a short wait so the app can process them.
 */
package ibc.mobile.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationResult;

import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.fragments.MapFragment;
import ibc.mobile.sport.host.Phone;
import ibc.mobile.sport.host.PhoneContextImpl;
import ibc.mobile.sport.host.PhoneLocationServices;
import ibc.mobile.sport.host.Stub;
import ibc.mobile.sport.routing.RoutingPoint;
import ibc.mobile.sport.services.LocationService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Routes: route sets, GPX import, drawing, navigation with the routing list, and the cloud route sets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RoutesTest {

    /**
     * Fixture that importGpx expects to produce one route named Canal with three route points.
     */
    private static final String GPX = "src/test/resources/routes/canal.gpx";

    /**
     * JUnit builds a new instance for each test, so each test starts with its own Phone, which
     * tearDown closes.
     */
    private final Phone phone = new Phone();

    /**
     * The stub serves every test in the class, so a test that edits the stub's data must put it
     * back, as the cloud-set test does in its finally block.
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
        phone.close();
    }

    private static LocationService service() {
        // Tests read the routing state straight from the running service rather than from the
        // screen.
        return PhoneContextImpl.service(LocationService.class);
    }

    /** One value of the first row of the query, or null. */
    private static String query(String sql, String... args) {
        // The cursor is closed by try-with-resources; no row gives null, and COUNT queries always
        // return one row, so they yield a string such as "0".
        try (Cursor c = IbcDatabaseHelper.getInstance(Phone.app()).getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static boolean shown(String text) {
        // The quotes make Phone.find look for shown text; unquoted arguments are view ids.
        return Phone.find("\"" + text + "\"") != null;
    }

    private void fix(double lat, double lon) throws Exception {
        fix(lat, lon, 6);
    }

    private void fix(double lat, double lon, double knots) throws Exception {
        // The provider name matches the fused location provider whose results
        // PhoneLocationServices delivers.
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Location speed is in m/s: knots × 1852 m per NM / 3600 s, so the default 6 kn gives
        // about 3.09 m/s.
        l.setSpeed((float) (knots * 1852 / 3600));
        l.setBearing(180);
        PhoneLocationServices.deliver(LocationResult.create(List.of(l)));
        // Gives the app time to process the fix before the caller asserts on it.
        phone.waitFor(300);
    }

    /** The start-up route set, once its download (queued by the start-up work) has landed. */
    private File startUpSet() throws Exception {
        File set = new File(Phone.app().getFilesDir(), "Routes/Costa.geojson");
        // Fails the test when the set has not appeared within 10 s.
        assertTrue(phone.waitUntil(set::exists, 10000));
        return set;
    }

    private void openRoutes() throws Exception {
        phone.tap("rightMenuButton");
        phone.tap("\"Rutas\"");
    }

    /** Imports the GPX file as a person does: menu, file picker. */
    private void importGpx() throws Exception {
        // The picked file comes in through the same menu item and file picker a person uses.
        phone.menu("action_gpx");
        phone.pick(GPX);
        // Waits until the join counts three points for the route Canal; COUNT never returns null,
        // so equals is safe to call.
        assertTrue(phone.waitUntil(() -> query("SELECT COUNT(*) FROM routepoint p JOIN route r ON r._id = p.route_id"
                + " WHERE r.name = 'Canal'").equals("3"), 8000));
    }

    /** From the Routes screen: the route's row, then a popup item. */
    private void routeAction(String route, String item) throws Exception {
        phone.tap("\"" + route + "\"");
        phone.tap("\"" + item + "\"");
    }

    private static List<String> routingNames() {
        List<String> names = new ArrayList<>();
        // Keeps the service's routing-list order, so tests can check the direction of navigation.
        for (RoutingPoint p : service().getRoutingList()) names.add(p.name);
        return names;
    }

    /** The row of the routing list (or any list) that shows that text. */
    private static View row(String text) {
        // The text must be shown inside a ListView, because the loop climbs the parents until the
        // direct parent is one.
        View v = Phone.find("\"" + text + "\"");
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    @Test
    public void theStartUpRouteSetIsInstalledListedShownSharedGoneToAndAllDeleted() throws Exception {
        phone.start(ITripActivity.class.getName());
        // Start-up asks the stub for the list of route files of the signed-in account.
        assertTrue(Stub.log().contains("/routes/files?email=someone%40example.org"));
        startUpSet();
        openRoutes();
        phone.tap("\"Costa\"");   // nothing installed yet: the set picker opens by itself
        assertTrue(phone.waitUntil(() -> shown("Montevideo - Colonia"), 8000));
        assertTrue(shown("Montevideo - Punta del Este"));
        // Routes installed from the start-up set keep its name in set_name.
        assertEquals("Costa", query("SELECT set_name FROM route WHERE name = 'Montevideo - Colonia'"));

        routeAction("Montevideo - Colonia", "Mostrar");
        assertEquals("1", query("SELECT showing FROM route WHERE name = 'Montevideo - Colonia'"));
        routeAction("Montevideo - Colonia", "Ocultar");
        assertEquals("0", query("SELECT showing FROM route WHERE name = 'Montevideo - Colonia'"));
        // No Eliminar item is shown at this point.
        assertNull(Phone.find("\"Eliminar\""));

        routeAction("Montevideo - Colonia", "Compartir");   // the route's whole set
        assertTrue(phone.waitUntil(() -> !phone.startedIntents().isEmpty(), 5000));
        // The started intent is a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = phone.startedIntents().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/geo+json", send.getType());
        Uri set = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing serves the whole set file through the app's content provider, not a single
        // route.
        assertEquals("content://ibc.mobile.sport.provider/routes/Costa.geojson", set.toString());

        routeAction("Montevideo - Colonia", "Ir a");
        // Ir a switches the container to the map and shows the route again, after Ocultar set
        // showing to 0.
        assertTrue(((AppCompatActivity) phone.current()).getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof MapFragment);
        assertEquals("1", query("SELECT showing FROM route WHERE name = 'Montevideo - Colonia'"));

        openRoutes();
        phone.menu("action_route_remove_all");
        // Removing all asks for confirmation first, and only Aceptar deletes.
        assertTrue(shown("¿Eliminar todas las rutas?"));
        phone.tap("\"Aceptar\"");
        assertEquals("0", query("SELECT COUNT(*) FROM route"));
        // Both tables are emptied, the points as well as the routes.
        assertEquals("0", query("SELECT COUNT(*) FROM routepoint"));
        assertTrue(phone.waitUntil(() -> !shown("Montevideo - Colonia"), 3000));
    }

    @Test
    public void aGpxFileAddsItsRoutesAsTheCustomSetWhichCanBeDeletedOneByOne() throws Exception {
        phone.start(ITripActivity.class.getName());
        importGpx();
        // GPX routes go into the set named custom_set, with the first and last point names kept as
        // point_ini and point_end.
        assertEquals("custom_set", query("SELECT set_name FROM route WHERE name = 'Canal'"));
        assertEquals("WP A", query("SELECT point_ini FROM route WHERE name = 'Canal'"));
        assertEquals("WP C", query("SELECT point_end FROM route WHERE name = 'Canal'"));
        openRoutes();
        // Whether the picker opens depends on whether the start-up set has been downloaded yet.
        if (shown("Costa")) phone.back();   // the set picker
        assertTrue(shown("custom_set"));
        routeAction("Canal", "Eliminar");
        assertTrue(phone.waitUntil(() -> "0".equals(query("SELECT COUNT(*) FROM route WHERE name = 'Canal'")), 3000));
        // Canal was the only route, so deleting it leaves no route points.
        assertEquals("0", query("SELECT COUNT(*) FROM routepoint"));
    }

    @Test
    public void navigatingARouteFollowsOwnPositionAdvancesAndStopsAndRunsBackwards() throws Exception {
        phone.start(ITripActivity.class.getName());
        importGpx();
        openRoutes();
        if (shown("Costa")) phone.back();
        routeAction("Canal", "Iniciar navegación");
        // Starting navigation first asks for its direction.
        assertTrue(shown("Sentido de navegación"));
        // Ascending keeps the file's point order: WP A, WP B, WP C.
        phone.tap("ascView");
        assertTrue(phone.takeLog().contains("toast: Navegación iniciada"));
        assertTrue(phone.waitUntil(() -> service().isRouting() && service().getRoutingList().size() == 3, 3000));
        assertEquals(List.of("WP A", "WP B", "WP C"), routingNames());
        // Starting navigation also shows the route on the chart.
        assertEquals("1", query("SELECT showing FROM route WHERE name = 'Canal'"));

        fix(-34.70, -58.30);
        assertTrue(phone.waitUntil(() -> "WP A".equals(service().getGoalWpt()), 3000));
        // The expected distance is 0.01° of latitude at 60 NM per degree, so 0.6 NM, allowed to
        // differ by 0.05.
        assertEquals(0.01 * 60, service().getGoalDistance() / 1852, 0.05);
        fix(-34.76, -58.29);   // past B, east of the track
        assertTrue(phone.waitUntil(() -> "WP C".equals(service().getGoalWpt()), 3000));
        // Any nonzero cross-track error passes here; its sign is checked after the fix west of the
        // track.
        assertTrue(Math.abs(service().getGoalXtk()) > 0);
        fix(-34.76, -58.31);   // west of the track: a negative cross-track error
        fix(-34.76, -58.31);   // again: the instruments may show the routing values of the fix before
        assertTrue(service().getGoalXtk() < 0);
        phone.tap("\"Abrir menú\"");
        phone.tap("\"Instrumentos\"");
        ((RecyclerView) Phone.find("infoGrid")).scrollToPosition(15);   // the XTK box
        // Lets the grid lay out the scrolled box before its views are read.
        phone.settle();
        // the arrow on the left shows the side (once the box shows this fix); the distance has no sign
        assertTrue(phone.waitUntil(() -> ((ImageView) ((View) Phone.find("\"XTK\"").getParent())
                .findViewById(R.id.startImageView)).getDrawable() != null, 3000));
        View xtk = (View) Phone.find("\"XTK\"").getParent();
        String shownXtk = ((TextView) xtk.findViewById(R.id.mainTextView)).getText().toString();
        // The box shows an unsigned whole number, and the left arrow carries the side instead.
        assertTrue(shownXtk, shownXtk.matches("\\d+"));
        // The shown number is the absolute cross-track value, rounded to within 1.
        assertEquals(Math.abs(service().getGoalXtk()), Integer.parseInt(shownXtk), 1);
        phone.back();

        openRoutes();
        routeAction("Canal", "Detener navegación");
        assertFalse(service().isRouting());
        // The dump of the screen no longer lists the stop-navigation menu item.
        assertFalse(phone.screen().contains("menu action_nav_stop"));

        routeAction("Canal", "Iniciar navegación");
        // Descending reverses the list: WP C, WP B, WP A.
        phone.tap("descView");
        assertTrue(phone.waitUntil(() -> service().isRouting() && service().getRoutingList().size() == 3, 3000));
        assertEquals(List.of("WP C", "WP B", "WP A"), routingNames());
    }

    @Test
    public void theRoutingListShowsThePointsAndMarksFavouritesAndHighlights() throws Exception {
        phone.start(ITripActivity.class.getName());
        importGpx();
        openRoutes();
        if (shown("Costa")) phone.back();
        routeAction("Canal", "Iniciar navegación");
        phone.tap("ascView");
        fix(-34.70, -58.30);
        phone.tap("\"Abrir menú\"");
        phone.tap("\"Lista de navegación\"");
        // A further fix refreshes the list opened after the first one.
        fix(-34.70, -58.30);
        assertTrue(shown("WP A") && shown("WP B") && shown("WP C"));
        fix(-34.70, -58.30, 0);   // stopped: no time to go can be estimated
        // At 0 kn the time to go shows as all zeros.
        assertTrue(phone.waitUntil(() -> "00:00:00".equals(((TextView) row("WP C").findViewById(R.id.eteView)).getText().toString()), 3000));

        // The favourite mark is stored on the point's row in routepoint.
        row("WP B").findViewById(R.id.favCheckBox).performClick();
        phone.settle();
        assertEquals("1", query("SELECT favourite FROM routepoint WHERE name = 'WP B'"));
        // With only favourites on, the next fix refreshes the list and the goal moves to the first
        // favourite, WP B.
        phone.menu("action_only_fav");
        fix(-34.70, -58.30);
        assertTrue(shown("WP B"));
        assertFalse(shown("WP A"));
        assertTrue(phone.waitUntil(() -> "WP B".equals(service().getGoalWpt()), 3000));

        row("WP B").findViewById(R.id.highlightView).performClick();
        phone.settle();
        // The highlight is stored on routepoint like the favourite mark.
        assertEquals("1", query("SELECT highlighted FROM routepoint WHERE name = 'WP B'"));

        // Snap takes the user to the chart, shown by the map fragment in the container.
        row("WP B").findViewById(R.id.snapView).performClick();
        phone.settle();
        assertTrue(((AppCompatActivity) phone.current()).getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof MapFragment);

        // a navigation to a POI started now begins afresh: its point is listed, only-favourites is off
        phone.tap("markerView");
        phone.type("nameView", "Faro");
        // Saves a new point named Faro from the marker tool, so it can be navigated to from
        // Puntos.
        phone.tap("saveButton");
        phone.waitFor(300);
        phone.tap("rightMenuButton");
        phone.tap("\"Puntos\"");
        phone.tap("\"Faro\"");
        phone.tap("\"Iniciar navegación\"");
        // A point navigation is marked by a positive waypoint id in the service.
        assertTrue(phone.waitUntil(() -> service().getWptId() != null && service().getWptId() > 0, 3000));
        phone.tap("\"Abrir menú\"");
        phone.tap("\"Lista de navegación\"");
        fix(-34.70, -58.30);
        assertTrue(phone.waitUntil(() -> shown("Faro"), 3000));
    }

    @Test
    public void aRouteDrawnOnTheChartIsSavedAndExported() throws Exception {
        phone.start(ITripActivity.class.getName());
        // The tool opens with one point, RP 1, and each tap on addPointButton adds the next name.
        phone.tap("routeToolView");
        assertTrue(shown("RP 1"));
        phone.tap("addPointButton");
        assertTrue(shown("RP 2"));
        phone.drag(360, 700, 360, 500, 1500);   // a pan that rests before lifting: no fling
        phone.tap("addPointButton");
        // The route is saved under the set named after Phone.USER.
        phone.type("routeNameView", "Travesía");
        phone.tap("saveRouteButton");
        // the route row gets its end points last
        assertTrue(phone.waitUntil(() -> "RP 2".equals(query("SELECT point_end FROM route WHERE name = 'Travesía'"
                + " AND set_name = ?", Phone.USER)), 5000));
        assertEquals("RP 1", query("SELECT point_ini FROM route WHERE name = 'Travesía'"));
        // The vertical pan moved the chart between the two points, so their latitudes differ and
        // two distinct values are counted.
        assertEquals("2", query("SELECT COUNT(DISTINCT p.latitude) FROM routepoint p JOIN route r ON r._id = p.route_id"
                + " WHERE r.name = 'Travesía'"));
        // The user's set is exported to a file named after the user.
        File export = new File(Phone.app().getFilesDir(), "Routes/" + Phone.USER + ".geojson");
        assertTrue(phone.waitUntil(export::exists, 10000));
        assertTrue(Files.readString(export.toPath()).contains("Travesía"));
        // the upload waits for a network: the phone is on Wi-Fi
        assertTrue(phone.waitUntil(() -> "1".equals(query("SELECT sync FROM route WHERE name = 'Travesía'")), 10000));
        // The stub logs the upload request and keeps the uploaded file in its data folder.
        assertTrue(Stub.log().contains("POST gis.tracks.example/routes/upload"));
        assertTrue(Files.readString(new File(Stub.data(), "routes/" + Phone.USER + ".geojson").toPath()).contains("Travesía"));
    }

    @Test
    public void aDrawnRouteNeedsTwoPointsAndANameToBeSaved() throws Exception {
        phone.start(ITripActivity.class.getName());
        phone.tap("routeToolView");
        phone.tap("addPointButton");
        // With one point the save button is disabled, and tapping it stores nothing.
        assertFalse(Phone.find("saveRouteButton").isEnabled());
        phone.tap("saveRouteButton");
        phone.waitFor(500);
        assertEquals("0", query("SELECT COUNT(*) FROM route"));
        phone.tap("addPointButton");
        // A second point with an empty name is still refused.
        phone.type("routeNameView", "");
        phone.tap("saveRouteButton");
        phone.waitFor(500);
        assertEquals("0", query("SELECT COUNT(*) FROM route"));
        assertTrue(shown("RP 3"));   // the tool stays open with both points
    }

    @Test
    public void anImportedSetIsExportedThenSharedWithItsRoutes() throws Exception {
        // Builds a GPX file in the cache dir with three routes, so the test controls the names.
        File gpx = new File(Phone.app().getCacheDir(), "ida_vuelta.gpx");
        StringBuilder rtes = new StringBuilder();
        String[] names = {"Ida", "Ida", null};   // a second route of the same name, and one with none
        String[] points = {"Ida", "Vuelta", "Regreso"};
        for (int r = 0; r < names.length; r++) {
            rtes.append("<rte>").append(names[r] == null ? "" : "<name>" + names[r] + "</name>");
            // Each route gets two points at latitudes -34.71 and -34.72, named after the route's
            // entry in points plus 1 or 2, giving 6 points in all.
            for (int i = 1; i <= 2; i++) rtes.append("<rtept lat=\"-34.7").append(i).append("\" lon=\"-58.30\"><name>").append(points[r])
                    .append(" ").append(i).append("</name><time>2024-05-01T10:0").append(i).append(":00Z</time></rtept>");
            rtes.append("</rte>");
        }
        Files.writeString(gpx.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"test\""
                + " xmlns=\"http://www.topografix.com/GPX/1/1\">" + rtes + "</gpx>");
        phone.start(ITripActivity.class.getName());
        phone.menu("action_gpx");
        phone.pick(gpx.getPath());
        // All six points land in custom_set, including those of the repeated name and of the
        // unnamed route.
        assertTrue(phone.waitUntil(() -> query("SELECT COUNT(*) FROM routepoint p JOIN route r ON r._id = p.route_id"
                + " WHERE r.set_name = 'custom_set'").equals("6"), 8000));
        openRoutes();
        if (shown("Costa")) phone.back();   // the set picker
        routeAction("Ida", "Compartir");
        assertTrue(phone.waitUntil(() -> !phone.startedIntents().isEmpty(), 5000));
        Intent send = phone.startedIntents().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri set = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing one route shares the whole custom_set file.
        assertEquals("content://ibc.mobile.sport.provider/routes/custom_set.geojson", set.toString());
        String json = Files.readString(new File(Phone.app().getFilesDir(), "Routes/custom_set.geojson").toPath());
        // Points from the second Ida route and from the unnamed route are all in the export.
        assertTrue(json, json.contains("Ida 2") && json.contains("Vuelta 1") && json.contains("Vuelta 2")
                && json.contains("Regreso 2"));
        List<String> indices = new ArrayList<>();   // each route's points are numbered from 0
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"index\":\\s*(\\d+)").matcher(json);
        while (m.find()) indices.add(m.group(1));
        // Three routes of two points each give the indices 0, 1 three times.
        assertEquals(List.of("0", "1", "0", "1", "0", "1"), indices);
    }

    @Test
    public void aNewerRouteSetInTheCloudIsDownloadedAndOfferedForReinstall() throws Exception {
        phone.start(ITripActivity.class.getName());
        // Waits for the downloaded local copy, whose content is checked after the cloud copy
        // changes.
        File local = startUpSet();
        openRoutes();
        phone.tap("\"Costa\"");
        assertTrue(phone.waitUntil(() -> shown("Montevideo - Colonia"), 8000));
        // Closes the route list once the original route has been seen installed.
        phone.back();

        // the stub serves the class's tests: its set is put back afterwards
        File cloud = new File(Stub.data(), "routes/Costa.geojson");
        String json = Files.readString(cloud.toPath());
        // Kept, so the original timestamp can be restored in the finally block.
        long modified = cloud.lastModified();
        try {
            Files.writeString(cloud.toPath(), json.replace("Montevideo - Colonia", "Montevideo - Carmelo"));
            // A modification time a minute ahead makes the cloud copy newer than the local one.
            cloud.setLastModified(System.currentTimeMillis() + 60000);
            // Runs the start-up worker directly to trigger the check for newer sets.
            phone.work("ibc.mobile.sport.workers.InitializationWorker", java.util.Map.of());
            assertTrue(phone.waitUntil(() -> {
                try {
                    // A read can fail while the file is being written; that counts as not landed
                    // yet.
                    return Files.readString(local.toPath()).contains("Carmelo");
                } catch (Exception e) {
                    return false;
                }
            }, 10000));
        } finally {
            // Runs even when the wait fails, so later tests see the original set.
            Files.writeString(cloud.toPath(), json);
            cloud.setLastModified(modified);
        }

        openRoutes();
        // The Routes screen now offers to reinstall the newer set, and Aceptar accepts.
        assertNotNull(Phone.find("\"Aceptar\""));
        phone.tap("\"Aceptar\"");
        assertTrue(phone.waitUntil(() -> shown("Montevideo - Carmelo"), 8000));
        // Reinstalling replaces the old routes rather than adding to them.
        assertFalse(shown("Montevideo - Colonia"));
    }
}
