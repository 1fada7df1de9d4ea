/*
 * Exercises the chart screen under Robolectric with native graphics. Every test goes through
 * start(), which waits for two tile renderer layers on the map, then acts through taps, drags,
 * menus and the drawers. Each checks the map model, its layers, drawn pixels, preferences, the
 * stub's request log or the provider's map table. When a test needs an own position, it comes from
 * a TCP feeder replaying an NMEA file. The feeder is kept in a field, so tearDown can stop it
 * after closing the phone. Preferences and files that the screen must read at launch are written
 * before start().
 */
package ibc.mobile.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.host.Feeder;
import ibc.mobile.sport.host.Phone;
import ibc.mobile.sport.host.PhoneContextImpl;
import ibc.mobile.sport.host.Stub;
import ibc.mobile.sport.overlay.RotatingMarker;
import ibc.mobile.sport.services.LocationService;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The chart screen's jobs: offline chart and online base maps, map controls, own ship, XTK bar and data boxes,
 * measuring tools, seamark search and info, the map library and the map-file import.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChartTest {

    private final Phone phone = new Phone();
    /**
     * Set by ownShip. A test that stops the feeder itself sets the field to null, so tearDown does
     * not stop it again.
     */
    private Feeder feeder;

    @BeforeClass
    public static void startStub() throws Exception {
        Stub.start();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        Stub.stop();
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
        if (feeder != null) feeder.stop();
    }

    private void start() throws Exception {
        phone.start(ITripActivity.class.getName());
        // The screen counts as ready once the map holds two tile renderer layers.
        assertTrue(phone.waitUntil(() -> layers(TileRendererLayer.class).size() == 2, 10000));
    }

    /** The stub's chart on the phone beside the bundled world.map, as a finished download leaves it. */
    private static void chartOnPhone() throws Exception {
        // Copied before start() so the map finds both files in the Nautic folder when it loads.
        File nautic = new File(Phone.app().getFilesDir(), "Nautic");
        FileUtils.copyFile(new File("src/main/assets/maps/world.map"), new File(nautic, "world.map"));
        FileUtils.copyFile(new File(Stub.data(), "mapfiles/buenos_aires.map"), new File(nautic, "buenos_aires.map"));
    }

    private static void setting(String key, Object value) {
        var e = PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit();
        // commit writes synchronously, so the value is stored before the next step. Any value that
        // is not a Boolean is cast to String, so other types throw ClassCastException.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value).commit();
        else e.putString(key, (String) value).commit();
    }

    private static MapView map() {
        return (MapView) Phone.find("mapView");
    }

    private static LatLong centre() {
        return map().getModel().mapViewPosition.getCenter();
    }

    private static <T> List<T> layers(Class<T> type) {
        List<T> found = new ArrayList<>();
        MapView map = map();
        // The map view is null while the chart screen is not shown; an empty list then keeps
        // waitUntil lambdas from throwing.
        if (map != null) for (Layer l : map.getLayerManager().getLayers()) if (type.isInstance(l)) found.add(type.cast(l));
        return found;
    }

    /** Waits until the map's zoom and move animations (the map library's own thread) have ended. */
    private void mapAtRest() throws Exception {
        // Waits for the animation flag to drop, then 300 ms more before positions are projected to
        // pixels.
        assertTrue(phone.waitUntil(() -> !map().getModel().mapViewPosition.animationInProgress(), 10000));
        phone.waitFor(300);
    }

    /** Where a place is on the screen, in pixels. */
    private static float[] onScreen(double lat, double lon) {
        int[] at = new int[2];
        map().getLocationOnScreen(at);
        Point p = map().getMapViewProjection().toPixels(new LatLong(lat, lon));
        // Projection pixels are relative to the map view; adding its screen position gives the
        // coordinates press and touch need.
        return new float[]{(float) p.x + at[0], (float) p.y + at[1]};
    }

    /** The map as drawn, every 8th pixel (RGB). */
    private static List<Integer> pixels() {
        // Renders the map view into an off-screen ARGB_8888 bitmap. Every 8th pixel in both
        // directions is sampled and alpha is masked off, so a 720 px wide view gives 90 samples
        // per row.
        Bitmap b = Bitmap.createBitmap(map().getWidth(), map().getHeight(), Bitmap.Config.ARGB_8888);
        map().draw(new Canvas(b));
        List<Integer> px = new ArrayList<>();
        for (int y = 0; y < b.getHeight(); y += 8) for (int x = 0; x < b.getWidth(); x += 8) px.add(b.getPixel(x, y) & 0xFFFFFF);
        return px;
    }

    /** The share of the map within TOL of a tile's colour (tiles are drawn in 16-bit colour; ESRI's are JPEG). */
    private static double share(int rgb, int tol) {
        // Reproduces a 16-bit colour round trip: each channel keeps its top 5, 6 and 5 bits, and
        // those top bits are copied into the freed low bits. For example, 0xF2EFE9 becomes
        // 0xF7EFEF: red F2→F0|07, green EF→EC|03, blue E9→E8|07.
        int q = rgb & 0xF8FCF8 | (rgb & 0xE000E0) >> 5 | (rgb & 0xC000) >> 6;
        List<Integer> px = pixels();
        // A sample matches when each of its three channels is within tol of the quantized colour;
        // the result is matches divided by all samples, from 0 to 1.
        return px.stream().filter(p -> Math.abs((p >> 16) - (q >> 16)) <= tol && Math.abs((p >> 8 & 0xFF) - (q >> 8 & 0xFF)) <= tol
                && Math.abs((p & 0xFF) - (q & 0xFF)) <= tol).count() / (double) px.size();
    }

    private static String text(String id) {
        return ((TextView) Phone.find(id)).getText().toString();
    }

    private static String stubLog() {
        try {
            return Stub.log();
        } catch (Exception e) {
            return "";
        }
    }

    /** Own position from the NMEA feeder: menu "AIS WiFi", own ship from the device's GPS sentences. */
    private LocationService ownShip() throws Exception {
        // Device mode makes the own position come from the GPS sentences of ownship.nmea. This
        // returns only once the latitude is within 0.01 degrees of -34.606.
        feeder = Feeder.start("tcp", "stubs/data/nmea/ownship.nmea", 4);
        phone.menu("action_gps_mode_ais_wifi");
        phone.type("serverIp", "127.0.0.1");
        phone.type("serverPort", String.valueOf(feeder.port));
        phone.check("aisModeDeviceRadio");
        phone.tap("\"Conectar\"");
        LocationService service = PhoneContextImpl.service(LocationService.class);
        assertTrue(phone.waitUntil(() -> Math.abs(service.getLatitude() + 34.606) < 0.01, 10000));
        return service;
    }

    private void rightDrawer(String button) throws Exception {
        phone.tap("rightMenuButton");
        phone.tap(button);
        phone.touch(60, 1000);   // beside the drawer: it closes
    }

    private void library(String tab) throws Exception {
        phone.tap("\"Abrir menú\"");
        phone.tap("\"Mapas base\"");
        // Opens the base-map library from the left drawer, then the named tab.
        phone.tap("\"" + tab + "\"");
    }

    private static double bearing(LatLong from, LatLong to) {
        double f1 = Math.toRadians(from.latitude), f2 = Math.toRadians(to.latitude), dl = Math.toRadians(to.longitude - from.longitude);
        // Initial great-circle bearing from the first point to the second. atan2 gives -180 to
        // 180, and (b + 360) % 360 maps that to 0 to 360, so -60 becomes 300.
        double b = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(f2), Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl)));
        return (b + 360) % 360;
    }

    private static LatLong mid(List<LatLong> points) {
        // Plain mean of the vertices' latitudes and longitudes, used as a small polygon's centre.
        // It throws on an empty list.
        return new LatLong(points.stream().mapToDouble(p -> p.latitude).average().getAsDouble(),
                points.stream().mapToDouble(p -> p.longitude).average().getAsDouble());
    }

    private static void assertPlace(double metres, double degrees, LatLong from, LatLong to, double tolerance) {
        // The tolerance is metres × tolerance + 1, so 40 m at 0.05 allows 3 m. For 0 m only 1 m is
        // allowed, and the bearing is skipped because it has no meaning there.
        assertEquals(metres, LatLongUtils.sphericalDistance(from, to), metres * tolerance + 1);
        if (metres > 0) assertEquals(degrees, bearing(from, to), 3);
    }

    @Test
    public void theOfflineChartIsDrawnAndItsPlaceKeptAcrossStarts() throws Exception {
        chartOnPhone();
        start();
        // A first start opens at zoom 12 on -34.606, -58.288; after a zoom in and a drag, a
        // restart must bring back zoom 13 and the dragged centre.
        assertEquals(12, map().getModel().mapViewPosition.getZoomLevel());
        assertPlace(0, 0, new LatLong(-34.6060, -58.2880), centre(), 0);
        // world.map and the chart, each drawn with its render theme: land, water, depth areas, channels, symbols
        TileRendererLayer chart = layers(TileRendererLayer.class).get(1);
        assertTrue(chart.getMapDataStore().boundingBox().contains(new LatLong(-34.6, -58.3)));
        // More than six distinct sampled colours is taken to mean the themed chart, not just a
        // blank map, has been drawn.
        assertTrue(phone.waitUntil(() -> new HashSet<>(pixels()).size() > 6, 10000));

        phone.tap("zoomInLayout");
        phone.drag(360, 900, 160, 900);
        LatLong kept = centre();
        phone.close();
        start();
        assertEquals(13, map().getModel().mapViewPosition.getZoomLevel());
        assertPlace(0, 0, kept, centre(), 0);
    }

    @Test
    public void onlineBaseMapsComeFromTheirTileHostsAreKeptAndAChangePurgesTheCache() throws Exception {
        start();
        library("Mapas base");
        phone.check("layerOsmRadio");
        phone.back();
        // The first online map asks its host for tile 12/1384/2468 in z/x/y order.
        assertTrue(phone.waitUntil(() -> stubLog().contains("GET tile.openstreetmap.org/12/1384/2468.png"), 10000));
        // At least 10% of the samples must match that map's land colour exactly after
        // quantization.
        assertTrue(phone.waitUntil(() -> share(0xF2EFE9, 0) > 0.1, 15000));
        // night mode (the drawer's button: automatic, light, dark): OSM's dark variant; then automatic again
        rightDrawer("invertButton");
        // The drawer button cycles automatic, light and dark; the second press reaches dark, and
        // the third press, below, returns to automatic.
        rightDrawer("invertButton");
        assertTrue(phone.waitUntil(() -> stubLog().contains("GET basemaps.cartocdn.com/dark_all/12/1384/2468.png"), 10000));
        rightDrawer("invertButton");

        library("Mapas base");
        phone.check("layerEsriRadio");
        phone.back();
        // ESRI's order is z/y/x; the tiles of the former map are gone from the cache
        assertTrue(phone.waitUntil(() -> stubLog().contains("World_Imagery/MapServer/tile/12/2468/1384 "), 10000));
        assertTrue(phone.waitUntil(() -> share(0x3B5E3F, 12) > 0.2, 15000));
        // Not one sample may keep the former map's colour, which shows its cached tiles are no
        // longer drawn.
        assertEquals(0, share(0xF2EFE9, 0), 0);

        phone.close();
        start();
        assertTrue(phone.waitUntil(() -> share(0x3B5E3F, 12) > 0.2, 15000));
        library("Mapas base");
        // The imagery choice survives a restart, both on the map and in the library's radio.
        assertTrue(((android.widget.Checkable) Phone.find("layerEsriRadio")).isChecked());
        phone.check("layerITripRadio");
        phone.back();
        assertTrue(phone.waitUntil(() -> stubLog().contains("GET tiles.example/itrip/256/12/1384/2468.jpg"), 10000));
    }

    @Test
    public void zoomButtonsFollowMeScreenOffsetAndCourseUp() throws Exception {
        start();
        LocationService service = ownShip();
        phone.tap("zoomInLayout");
        // Each zoom button steps exactly one level.
        assertEquals(13, map().getModel().mapViewPosition.getZoomLevel());
        phone.tap("zoomOutLayout");
        assertEquals(12, map().getModel().mapViewPosition.getZoomLevel());

        phone.tap("snapToLocationLayout");
        assertTrue(phone.waitUntil(() -> LatLongUtils.sphericalDistance(centre(), new LatLong(service.getLatitude(), service.getLongitude())) < 5, 3000));
        phone.drag(360, 900, 360, 700);
        // Dragging the map ends follow-me, shown by the snap icon losing its colour filter; 2 s
        // later the centre is still more than 1 km from the ship.
        assertNull(((ImageView) Phone.find("snapToLocationView")).getDrawable().getColorFilter());
        phone.waitFor(2000);
        assertTrue(LatLongUtils.sphericalDistance(centre(), new LatLong(service.getLatitude(), service.getLongitude())) > 1000);

        // screen offset: the own ship sits behind the centre, the centre ahead along the course (120°)
        rightDrawer("screenOffsetButton");
        phone.tap("snapToLocationLayout");
        assertTrue(phone.waitUntil(() -> {
            LatLong own = new LatLong(service.getLatitude(), service.getLongitude());
            return LatLongUtils.sphericalDistance(own, centre()) > 2000 && Math.abs(bearing(own, centre()) - 120) < 5;
        }, 5000));

        // course up: the chart turns so that the course points up
        rightDrawer("northFixedButton");
        // Course up turns the map by -120 degrees, so a course of 120 points up.
        assertTrue(phone.waitUntil(() -> Math.abs(map().getMapRotation().degrees + 120) < 1, 5000));
    }

    @Test
    public void eachFixMovesTheOwnShipItsHullVectorsRingsAndProjectionsUntilTheFixesStop() throws Exception {
        // Vectors, rings, projections and a 40 m bow distance are set before start(), so the own
        // ship is drawn with them from the first fix.
        setting("vectorSetting_enabled", true);
        setting("rings_enabled", true);
        setting("proyected_enabled", true);
        setting("dimension_toBow", "40");
        start();
        LocationService service = ownShip();
        // the marker on the service's last fix (between two fixes)
        assertTrue(phone.waitUntil(() -> !layers(RotatingMarker.class).isEmpty()
                && layers(RotatingMarker.class).get(0).getLatLong() != null && LatLongUtils.sphericalDistance(
                new LatLong(service.getLatitude(), service.getLongitude()), layers(RotatingMarker.class).get(0).getLatLong()) < 1, 5000));
        LatLong own = layers(RotatingMarker.class).get(0).getLatLong();
        // hull: bow 40 m ahead along the course; projections 60 s and 120 s ahead at 6 kn
        List<Polygon> hulls = layers(Polygon.class);
        // Three polygons: the hull first, then the 60 s and 120 s projections.
        assertEquals(3, hulls.size());
        // The bow is the hull vertex farthest from the ship's position.
        LatLong bow = hulls.get(0).getLatLongs().stream().max((a, b) -> Double.compare(
                LatLongUtils.sphericalDistance(own, a), LatLongUtils.sphericalDistance(own, b))).get();
        assertPlace(40, 120, own, bow, 0.05);
        // 6 kn is 6 × 1852 / 3600 ≈ 3.087 m/s, so 60 s gives 185.2 m and 120 s gives 370.4 m
        // ahead; the projection centres may be off by 20%.
        assertPlace(185.2, 120, own, mid(hulls.get(1).getLatLongs()), 0.2);
        assertPlace(370.4, 120, own, mid(hulls.get(2).getLatLongs()), 0.2);
        // COG and heading vectors: 6 min at 6 kn
        Polyline cog = layers(Polyline.class).stream().filter(l -> l.getLatLongs().size() == 2 && l.isVisible()).findFirst().get();
        assertPlace(1111.2, 120, cog.getLatLongs().get(0), cog.getLatLongs().get(1), 0.02);
        // rings of 0.5, 1 and 2 nm around the ship
        List<Circle> rings = layers(Circle.class);
        assertEquals(3, rings.size());
        for (int i = 0; i < 3; i++) {
            // 3704 / 2^i gives 3704, 1852 and 926 m, that is 2, 1 and 0.5 nm, largest first, each
            // centred on the ship.
            assertEquals(3704 / Math.pow(2, i), rings.get(i).getRadius(), 1);
            assertPlace(0, 0, own, rings.get(i).getPosition(), 0);
        }

        feeder.stop();
        // Set to null so tearDown does not stop this feeder a second time.
        feeder = null;
        // no fix for 30 s: the marker becomes a red question mark, not rotated, at the last fix
        assertTrue(phone.waitUntil(() -> {
            android.graphics.Bitmap b = AndroidGraphicFactory.getBitmap(layers(RotatingMarker.class).get(0).getBitmap());
            // The centre pixel must turn strongly red (red over 150, blue under 100); up to 40 s
            // of polling covers the 30 s without fixes.
            int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            return android.graphics.Color.red(c) > 150 && android.graphics.Color.blue(c) < 100;
        }, 40000));
    }

    @Test
    public void theXtkBarShowsTheCrossTrackWhileNavigatingAndCannotBeMoved() throws Exception {
        setting("xtkbar_enabled", true);
        start();
        LocationService service = ownShip();
        SeekBar bar = (SeekBar) Phone.find("xtkBar");
        // Before any navigation the bar sits at 100, its middle.
        assertEquals(100, bar.getProgress());
        phone.tap("rightMenuButton");
        phone.tap("\"Rutas\"");
        phone.tap("\"Costa\"");
        assertTrue(phone.waitUntil(() -> Phone.find("\"Montevideo - Punta del Este\"") != null, 8000));
        phone.tap("\"Montevideo - Punta del Este\"");
        phone.tap("\"Iniciar navegación\"");
        phone.tap("ascView");
        // The cross track counts as computed once it differs from Integer.MAX_VALUE.
        assertTrue(phone.waitUntil(() -> service.getGoalXtk() != Integer.MAX_VALUE, 5000));
        phone.waitFor(1500);
        SeekBar shown = (SeekBar) Phone.find("xtkBar");
        int xtk = (int) Math.round(service.getGoalXtk());   // own ship moves on: a metre either way
        // Expected progress is 100 minus the cross track clamped to ±100: 30 gives 70, and -250
        // gives 200.
        assertEquals(100 - Math.max(-100, Math.min(100, xtk)), shown.getProgress(), 1);
        // Seeking the bar by hand must leave it where the cross track puts it.
        phone.seek("xtkBar", 100);
        assertEquals(100 - Math.max(-100, Math.min(100, xtk)), shown.getProgress(), 1);
    }

    @Test
    public void theDataBoxesShowTheKeysOfTheSettingsAndADragReordersThemForGood() throws Exception {
        // The boxes come from the keys stored under this preference; start() then shows their
        // labels in the same order.
        setting("informacion_set", "[\"speed\", \"course\", \"position\"]");
        start();
        ownShip();
        assertTrue(phone.waitUntil(() -> Phone.find("\"Velocidad\"") != null, 5000));
        assertEquals("[Velocidad, Rumbo, Posición]", boxes());
        float[] from = centreOf("\"Velocidad\""), to = centreOf("\"Posición\"");
        phone.pressDrag(from[0], from[1], to[0] + 30, to[1]);   // a little past the last box
        // The new order is saved at once, as compact JSON without spaces.
        assertEquals("[\"course\",\"position\",\"speed\"]",
                PreferenceManager.getDefaultSharedPreferences(Phone.app()).getString("informacion_set", ""));
        phone.waitFor(1500);
        assertEquals("[Rumbo, Posición, Velocidad]", boxes());
    }

    private static String boxes() {
        List<String> labels = new ArrayList<>();
        android.view.ViewGroup grid = (android.view.ViewGroup) Phone.find("infoGrid");
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each child box's labelView gives its label, read in grid order.
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.labelView)).getText().toString());
        }
        return labels.toString();
    }

    private static float[] centreOf(String what) {
        android.view.View v = Phone.find(what);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    @Test
    public void theRulerGivesDistanceAndBearingFromItsStartToTheCentre() throws Exception {
        start();
        LatLong from = centre();
        phone.tap("lengthToolLayout");
        // The ruler starts at the map centre with a zero distance.
        assertEquals("0.0m", text("shortInfoView"));
        // Dragging the map 200 px to the left moves the centre east of the start, so the expected
        // bearing is 90.
        phone.drag(360, 900, 160, 900);
        Polyline line = layers(Polyline.class).stream().filter(l -> l.getLatLongs().size() == 2).findFirst().get();
        LatLong to = line.getLatLongs().get(1);
        assertPlace(0, 0, from, line.getLatLongs().get(0), 0);
        double nm = LatLongUtils.sphericalDistance(from, to) / 1852;
        assertTrue(nm > 2);
        // Splits on "nm | " and on "°": "2.3nm | 90°" gives "2.3" and "90". The distance must
        // match to 0.06 nm.
        String[] shown = text("shortInfoView").split("nm \\| |°");
        assertEquals(nm, Double.parseDouble(shown[0]), 0.06);
        assertEquals(90, Integer.parseInt(shown[1]), 1);
        setting("measureUnit", "KM");
        // The unit setting applies at the next drag, which must show one decimal of km.
        phone.drag(360, 900, 360, 800);
        assertTrue(text("shortInfoView").matches("\\d+\\.\\dkm \\| \\d+°"));
    }

    @Test
    public void theRoutePointToolMeasuresAlongAStoredRoute() throws Exception {
        start();
        phone.tap("rightMenuButton");
        phone.tap("\"Rutas\"");
        phone.tap("\"Costa\"");
        assertTrue(phone.waitUntil(() -> Phone.find("\"Montevideo - Punta del Este\"") != null, 8000));
        phone.tap("\"Montevideo - Punta del Este\"");
        phone.tap("\"Ir a\"");
        // Four zoom-outs fit the whole route; its three-point polyline must be on the map before
        // positions are projected.
        for (int i = 0; i < 4; i++) phone.tap("zoomOutLayout");
        assertTrue(phone.waitUntil(() -> layers(Polyline.class).stream().anyMatch(l -> l.getLatLongs().size() == 3), 5000));
        mapAtRest();
        // The route's first and last points, projected once the map has stopped moving.
        float[] first = onScreen(-34.9060, -56.2135), last = onScreen(-34.9620, -54.9510);
        phone.press(first[0], first[1]);
        if (Phone.find("\"Navegar Ruta\"") != null) phone.back();   // the long press also offers the route for navigation
        // The long press picks the first point, so the label shows only the start name and an
        // arrow.
        assertEquals("Puerto de Montevideo --> ", text("shortInfoView"));
        phone.touch(last[0], last[1]);
        assertEquals("Puerto de Montevideo --> Puerto de Punta del Este = 115.3km | 62.3nm", text("shortInfoView"));
        // the dashed path runs through the point between
        assertTrue(layers(Polyline.class).stream().anyMatch(l -> l.getLatLongs().size() == 3
                && l.getLatLongs().get(1).equals(new LatLong(-34.95, -55.6))));
    }

    @Test
    public void aSeamarkSearchListsMatchingNamesOfTheChartsAndCentresOnTheChosenOne() throws Exception {
        chartOnPhone();
        start();
        // names match whatever the case and the spaces; a name of no chart gives the no-results row
        for (String q : new String[]{"KM5", "zzz", "km 5"}) {
            phone.tap("search_button");
            phone.type("search_src_text", q);
            phone.submit("search_src_text");
            // A query with hits heads the list with "Resultados"; one with none shows only "Sin
            // resultados...".
            String first = q.equals("zzz") ? "Sin resultados..." : "Resultados";
            assertTrue(phone.waitUntil(() -> Phone.find("\"" + first + "\"") != null, 5000));
            assertEquals(!q.equals("zzz"), Phone.find("\"Canal de Acceso Km 5 R\"") != null);
            // Km 2 R must never be listed, whatever the query.
            assertNull(Phone.find("\"Canal de Acceso Km 2 R\""));
            // The list of the last query stays open, so the seamark below is tapped from it.
            if (!q.equals("km 5")) phone.back();
        }
        phone.tap("\"Canal de Acceso Km 5 V\"");
        // Picking a result centres the map exactly on that seamark.
        assertPlace(0, 0, new LatLong(-34.6150, -58.2880), centre(), 0);
    }

    @Test
    public void aLongPressNearASeamarkShowsItsInfoAndElsewhereNothing() throws Exception {
        chartOnPhone();
        start();
        mapAtRest();
        float[] buoy = onScreen(-34.6090, -58.2880);
        phone.press(buoy[0], buoy[1]);
        assertTrue(phone.waitUntil(() -> Phone.find("titleView") != null, 5000));
        assertEquals("buoy_lateral\nCanal de Acceso Km 5 R", text("titleView"));
        // Degrees and decimal minutes: 0.609 × 60 = 36.540 gives 34°36.540' S, and 0.288 × 60 =
        // 17.280 gives 58°17.280' W.
        assertEquals("34°36.540' S  58°17.280' W", text("positionView"));
        // shadowOf gives the resource the symbol drawable was built from; its entry name must be
        // "brc".
        assertEquals("brc", Phone.app().getResources().getResourceEntryName(
                shadowOf(((ImageView) Phone.find("symbolView")).getDrawable()).getCreatedFromResId()));
        phone.back();
        // a sounding is passed over for the seamark beside it; on land, far from any, nothing opens
        float[] sounding = onScreen(-34.6125, -58.2880), land = onScreen(-34.70, -58.40);
        phone.press(sounding[0], sounding[1]);
        assertTrue(phone.waitUntil(() -> Phone.find("titleView") != null, 5000));
        assertEquals("buoy_lateral\nCanal de Acceso Km 5 V", text("titleView"));
        phone.back();
        phone.press(land[0], land[1]);
        phone.waitFor(1000);
        assertNull(Phone.find("titleView"));
    }

    private static int maps(String where) {
        try (Cursor c = Phone.app().getContentResolver().query(IbcProvider.MAP_URI, null, where, null, null)) {
            // Rows of the provider's map table that match the selection; null counts them all.
            return c.getCount();
        }
    }

    @Test
    public void theMapLibraryDownloadsTheCheckedChartsOfTheServerAndTheChartShowsThem() throws Exception {
        start();
        // a download the system's DownloadManager no longer knows is forgotten when the library opens
        ContentValues row = new ContentValues();
        row.put("name", "old.map");
        row.put("size", 10);
        row.put("download_id", 7);
        row.put("showing", 1);
        Phone.app().getContentResolver().insert(IbcProvider.MAP_URI, row);
        library("Cartas");
        // The row with a download id unknown to the system is dropped, so none with a nonzero
        // download id remain.
        assertEquals(0, maps("download_id <> 0"));
        assertTrue(Phone.find("\"Carta Buenos Aires (71 KB)\"") != null);
        phone.check("checkBox");
        phone.tap("updateButton");
        File chart = new File(Phone.app().getFilesDir(), "Nautic/buenos_aires.map");
        // The download counts as finished when the local file is as long as the stub's copy.
        assertTrue(phone.waitUntil(() -> chart.length() == new File(Stub.data(), "mapfiles/buenos_aires.map").length(), 10000));
        // The stub log shows the file path URL-encoded, with its slash as %2F, and a 200 reply.
        assertTrue(stubLog().contains("GET gis.mapfiles.example/mapfiles%2Fbuenos_aires.map -> 200"));
        phone.tap("\"Abrir menú\"");
        phone.tap("\"Mapa\"");
        // Back on the chart, the second tile renderer layer must have a bounding box, meaning the
        // downloaded chart was opened.
        assertTrue(phone.waitUntil(() -> layers(TileRendererLayer.class).size() == 2
                && layers(TileRendererLayer.class).get(1).getMapDataStore().boundingBox() != null, 10000));
    }

    @Test
    public void anImportedMapFileIsCheckedThenCopiedRecordedAndDrawn() throws Exception {
        start();
        File dir = Phone.push(Environment.DIRECTORY_DOWNLOADS, new File(Stub.data(), "mapfiles/buenos_aires.map").getPath());
        // A .map file holding plain text, and a .txt file the picker must not list.
        FileUtils.writeStringToFile(new File(dir, "broken.map"), "not a map", "UTF-8");
        FileUtils.writeStringToFile(new File(dir, "notes.txt"), "text", "UTF-8");
        phone.menu("action_map_file");
        assertTrue(Phone.find("\"buenos_aires.map\"") != null);
        assertNull(Phone.find("\"notes.txt\""));
        phone.tap("\"broken.map\"");
        // The invalid file is refused with a toast, and no row is written to the map table.
        assertEquals("Archivo de mapa inválido!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0, maps(null));
        phone.tap("\"buenos_aires.map\"");
        File copy = new File(Phone.app().getFilesDir(), "Nautic/buenos_aires.map");
        // The import records the map with download id 0 and showing 1, and the copy must be as
        // long as the original.
        assertTrue(phone.waitUntil(() -> maps("name = 'buenos_aires.map' AND download_id = 0 AND showing = 1") == 1, 10000));
        assertEquals(new File(dir, "buenos_aires.map").length(), copy.length());
        assertTrue(phone.waitUntil(() -> layers(TileRendererLayer.class).size() == 2
                && layers(TileRendererLayer.class).get(1).getMapDataStore().boundingBox() != null
                && layers(TileRendererLayer.class).get(1).getMapDataStore().boundingBox().contains(new LatLong(-34.6, -58.3)), 10000));
    }
}
