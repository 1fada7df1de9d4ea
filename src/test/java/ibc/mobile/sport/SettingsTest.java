/*
 * Robolectric tests that change settings through the settings screen's dialogs, check the stored
 * shared preferences, and then check what the chart, the instrument screen, the track recorder and
 * the determinantes screen do with them. A stub server is shared by the whole class, while each
 * test starts the main activity on its own Phone and pushes fused location fixes through
 * PhoneLocationServices. Helpers read labels and values from the live view tree and layers from
 * the map view, so the assertions look at what is actually drawn.
 */
package ibc.mobile.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;

import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.host.Phone;
import ibc.mobile.sport.host.PhoneLocationServices;
import ibc.mobile.sport.host.Stub;
import ibc.mobile.sport.utils.Constants;
import ibc.mobile.sport.utils.MapUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The settings screen's dialogs and the screens that read them, the instrument screen, the determinantes document. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /**
     * Every test's fixes start here, and the chart distances are measured from this point.
     */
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

    @After
    public void tearDown() {
        phone.close();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Phone.app());
    }

    /** A fix of the internal GPS at lat, lon with that speed in knots and course. */
    private void fix(double lat, double lon, double knots, float course) throws Exception {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Location speed is in m/s: knots × 1852 / 3600, so 6 kn is about 3.09 m/s.
        l.setSpeed((float) (knots * 1852 / 3600));
        l.setBearing(course);
        PhoneLocationServices.deliver(LocationResult.create(List.of(l)));
        // Gives the app time to process the fix before it is checked.
        phone.waitFor(300);
    }

    /** Opens the settings screen and the dialog with that title (the lower ones after a scroll). */
    private void dialog(String title) throws Exception {
        // Opens settings only when not already there, so calls in a row reuse the open screen.
        if (!(phone.current() instanceof SettingsActivity)) phone.menu("action_settings");
        // One upward drag from y 1100 to 200 scrolls the list, and a title not reached by it is
        // not found.
        if (Phone.find("\"" + title + "\"") == null) phone.drag(360, 1100, 360, 200);
        phone.tap("\"" + title + "\"");
    }

    private static boolean checked(String id) {
        return ((Checkable) Phone.find(id)).isChecked();
    }

    private static String text(String id) {
        return ((TextView) Phone.find(id)).getText().toString();
    }

    /** The labels of the instrument boxes on screen, in order. */
    private static List<String> boxes() {
        List<String> labels = new ArrayList<>();
        // Walks every window depth-first, so labels come in view-tree order, which is the
        // on-screen order of the boxes.
        for (View v : Phone.windows()) collect(v, labels);
        return labels;
    }

    private static void collect(View v, List<String> labels) {
        if (v.getId() == R.id.labelView) labels.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), labels);
            }
        }
    }

    private static String box(String label) {
        View l = Phone.find("\"" + label + "\"");
        assertNotNull(label, l);
        // The value sits in mainTextView, a sibling of the label under the same parent.
        return ((TextView) ((View) l.getParent()).findViewById(R.id.mainTextView)).getText().toString();
    }

    private static Iterable<Layer> layers() {
        return ((MapView) Phone.find("mapView")).getLayerManager().getLayers();
    }

    @Test
    public void theMapBoxesAndBearingsDialogsShowTheStoredValuesAndTheChartBoxesFollow() throws Exception {
        phone.start(ITripActivity.class.getName());
        dialog("Casillas de información del mapa");
        assertTrue(checked("boxMediumRadio"));
        assertTrue(checked("entSpeedCheckBox"));
        assertFalse(checked("entTimeCheckBox"));
        // Phone.check toggles, so speed, checked by default, ends unchecked while time ends
        // checked.
        phone.check("boxBigRadio");
        phone.check("entTimeCheckBox");
        phone.check("entSpeedCheckBox");
        phone.tap("infoSettOkBut");
        // The big box size is stored as 48.
        assertEquals(48, preferences().getInt("informacion_size", 0));
        dialog("Casillas de información del mapa");
        assertTrue(checked("boxBigRadio"));
        assertTrue(checked("entTimeCheckBox"));
        assertFalse(checked("entSpeedCheckBox"));
        // Cancel only closes the dialog, whose values were already saved by OK.
        phone.tap("infoSettCancelBut");

        dialog("Rumbos y demoras");
        assertTrue(checked("bearingIntRadio"));
        phone.check("bearingDecRadio");
        phone.check("bearingPaddingCheck");
        phone.tap("bearingOkBut");
        // Decimal precision is stored as 1.
        assertEquals(1, preferences().getInt("bearings_precision", 0));
        assertTrue(preferences().getBoolean("bearings_padding", false));
        phone.back();

        fix(LAT, LON, 6, 5.4f);
        assertEquals(List.of("Posición", "Rumbo", "Hora"), boxes());   // a new box goes after the kept order
        // One decimal with padding: course 5.4 is shown as three whole digits, then the decimal,
        // as 005°.4.
        assertEquals("005°.4", box("Rumbo"));
    }

    @Test
    public void ringsVectorsAndHullAreDrawnWithTheDialogsValues() throws Exception {
        phone.start(ITripActivity.class.getName());
        dialog("Anillos de distancia");
        // The default first ring is 0.5.
        assertEquals("0.5", text("firstRingView"));
        phone.type("firstRingView", "0.25");
        phone.type("secondRingView", "0.75");
        phone.type("thirdRingView", "1.5");
        phone.tap("ringColorView");
        // Picks red for the rings, checked on the circles' stroke below.
        phone.tap("\"#FF0000\"");
        phone.tap("\"OK\"");
        phone.tap("ringSaveBut");
        // Ring distances are stored as strings, just as typed.
        assertEquals("0.25", preferences().getString("rings_first_ring", null));

        dialog("Vectores de rumbo y proa");
        phone.type("vectorFactorView", "3");
        phone.check("widthFourRadio");
        phone.tap("hdgVectorColor");   // no colour stored: OK keeps the blue the button shows
        phone.tap("\"OK\"");
        assertEquals(0xFF0000FF, preferences().getInt("vectorSetting_hdgColor", 0));
        phone.tap("vectorOkBut");
        assertEquals("3", preferences().getString("vectorSetting_factor", null));
        // The fourth width option is stored as 4.
        assertEquals(4, preferences().getInt("vectorSetting_width", 0));

        dialog("Dimensiones y color del barco");
        // The default distance to the bow is 35.
        assertEquals("35", text("toBow"));
        phone.type("toBow", "20");
        phone.type("toStern", "10");
        phone.tap("shipColor");   // the same for the hull's colour
        phone.tap("\"OK\"");
        assertEquals(0xFF0000FF, preferences().getInt("dimension_shipColor", 0));
        phone.tap("dimOkBut");
        assertEquals("20", preferences().getString("dimension_toBow", null));
        phone.back();

        phone.tap("rightMenuButton");
        // Rings and true motion are switched on from the right menu, so the layers below are
        // drawn.
        phone.tap("ringsButton");
        phone.tap("trueMotionButton");
        phone.back();
        fix(LAT, LON, 6, 180);
        LatLong me = new LatLong(LAT, LON);
        List<Double> radii = new ArrayList<>();
        double vector = 0, bow = 0;
        // Layers are told apart by shape: circles are rings, a visible two-point line from the own
        // position is the vector, and a five-point polygon is the hull.
        for (Layer layer : layers()) {
            if (layer instanceof Circle) {
                radii.add((double) ((Circle) layer).getRadius());
                assertEquals(0xFFFF0000, ((Circle) layer).getPaintStroke().getColor());
            } else if (layer instanceof Polyline && layer.isVisible() && ((Polyline) layer).getLatLongs().size() == 2
                    && ((Polyline) layer).getLatLongs().get(0).equals(me)) {
                vector = MapUtils.distanceBetween(LAT, LON, ((Polyline) layer).getLatLongs().get(1).latitude,
                        ((Polyline) layer).getLatLongs().get(1).longitude);
                // Width option four is drawn with a stroke of 8.
                assertEquals(8, ((Polyline) layer).getPaintStroke().getStrokeWidth(), 0.01);
            } else if (layer instanceof Polygon && ((Polygon) layer).getLatLongs().size() == 5) {
                assertEquals(0xFF0000FF, ((Polygon) layer).getPaintStroke().getColor());
                for (LatLong p : ((Polygon) layer).getLatLongs()) {
                    // The hull vertex farthest from the position is the bow, expected 20 m away as
                    // entered.
                    bow = Math.max(bow, MapUtils.distanceBetween(LAT, LON, p.latitude, p.longitude));
                }
            }
        }
        radii.sort(null);
        assertEquals(3, radii.size());
        // Ring radii are metres: NM × 1852, so 0.25 NM is 463 m, allowed to differ by 1.
        assertEquals(0.25 * 1852, radii.get(0), 1);
        assertEquals(0.75 * 1852, radii.get(1), 1);
        assertEquals(1.5 * 1852, radii.get(2), 1);
        // 180 s × 6 kn × 1852 / 3600 gives about 555.6 m, allowed to differ by 2.
        assertEquals(3 * 60 * 6 * 1852 / 3600.0, vector, 2);   // 3 minutes at 6 kn
        assertEquals(20, bow, 0.5);
    }

    @Test
    public void theTrackingIntervalsPickedAreTheStepsOfTheRecordedTrack() throws Exception {
        phone.start(ITripActivity.class.getName());
        dialog("Intervalo de grabación (segundos)");
        // The default is 10 seconds.
        assertEquals(10, ((NumberPicker) Phone.find("secondPicker")).getValue());
        ((NumberPicker) Phone.find("secondPicker")).setValue(2);
        phone.tap("setButton");
        dialog("Intervalo de grabación (metros)");
        // The default is 40 metres.
        assertEquals(40, ((NumberPicker) Phone.find("meterPicker")).getValue());
        ((NumberPicker) Phone.find("meterPicker")).setValue(30);
        phone.tap("setButton");
        assertEquals(2, preferences().getInt("trackingSeconds", 0));
        assertEquals(30, preferences().getInt("trackingMeters", 0));
        phone.back();

        phone.menu("action_rec_track");
        double step = 50 / 1852.0 / 60;   // 50 m in degrees of latitude
        fix(LAT, LON, 6, 180);                       // first point
        fix(LAT - step, LON, 6, 170);                // 50 m, too soon
        // Waits a little over the 2 s interval, so time no longer holds the next fix back.
        phone.waitFor(2100);
        fix(LAT - step - step / 5, LON, 6, 180);     // 2 s later, 10 m from the first: too close
        fix(LAT - 2 * step, LON, 6, 170);            // 100 m from the first: kept
        try (Cursor c = Phone.app().getContentResolver().query(IbcProvider.TRACKPOINT_URI,
                new String[]{"latitude"}, null, null, "_id")) {
            // Only the first fix and the one at 100 m are kept, so a point is stored only when
            // both the time step and the distance step have passed.
            assertEquals(2, c.getCount());
            c.moveToLast();
            // The last stored row, ordered by _id, is the 100 m point.
            assertEquals(LAT - 2 * step, c.getDouble(0), 1e-7);
        }
    }
    /** The centre of the box with that label, in screen pixels. */
    private static int[] centre(String label) {
        View b = (View) Phone.find("\"" + label + "\"").getParent();
        int[] at = new int[2];
        b.getLocationOnScreen(at);
        // Screen location plus half the width and height gives the centre.
        return new int[]{at[0] + b.getWidth() / 2, at[1] + b.getHeight() / 2};
    }

    private void instruments() throws Exception {
        phone.tap("\"Abrir menú\"");
        phone.tap("\"Instrumentos\"");
        // A fix after opening the screen fills the boxes that are read next.
        fix(LAT, LON, 6, 180);
    }

    @Test
    public void theInstrumentScreenShowsTheChosenBoxesInTheOrderDraggedAndKeepsIt() throws Exception {
        phone.start(ITripActivity.class.getName());
        dialog("Casillas de la pantalla de instrumentos");
        for (String id : new String[]{"entHeadingCheckBox", "entBearingCheckBox", "entNextCourseCheckBox",
                "entDistanciaCheckBox", "entWptNextCheckBox", "entDestEteCheckBox", "entTotalEtaCheckBox",
                "entNextEtaCheckBox", "entNextEteCheckBox", "entFavEtaCheckBox", "entFavEteCheckBox", "entXtkCheckBox",
                "entRotCheckBox", "entRotPCheckBox"}) {
            // Each call toggles its box, so after the loop the screen shows four boxes.
            phone.check(id);
        }
        phone.tap("infoSettOkBut");
        phone.back();
        instruments();
        assertEquals(List.of("Posición", "Hora", "Velocidad", "Rumbo"), boxes());

        int[] from = centre("Posición"), to = centre("Rumbo");
        phone.pressDrag(from[0], from[1], to[0] + 4, to[1] + 4);   // just past its place
        // A fix redraws the boxes after the drop.
        fix(LAT, LON, 6, 180);
        List<String> order = List.of("Hora", "Velocidad", "Rumbo", "Posición");
        assertEquals(order, boxes());
        // The order is stored as a JSON array of box keys.
        assertEquals("[\"time\",\"speed\",\"course\",\"position\"]", preferences().getString("informacion_full_set", null));
        phone.back();
        // Reopening the screen keeps the order read from the preference.
        instruments();
        assertEquals(order, boxes());
    }
    @Test
    public void aSpeedLimitOrHullSizeThatIsNotAWholeNumberAboveZeroIsRefusedAndNothingIsSaved() throws Exception {
        phone.start(ITripActivity.class.getName());
        // A non-number, zero and a fraction are each refused.
        for (String bad : new String[]{"abc", "0", "2.5"}) {
            dialog("Alarmas");
            phone.check("alarmSpeedBothRadio");
            phone.type("alarmSpeedLimitView", bad);
            phone.tap("alarmsOkBut");
            assertNotNull(bad, Phone.find("\"Formato Incorrecto\""));
            phone.tap("\"Ok\"");
            assertNotNull(Phone.find("alarmsOkBut"));   // the dialog stays open to correct it
            // Cancel closes the dialog without saving.
            phone.tap("alarmsCancelBut");
        }
        assertFalse(preferences().contains("alarms_speed_limit"));
        // Neither the limit nor the alarm choice was written.
        assertFalse(preferences().contains("alarms_alarm_speed"));

        dialog("Dimensiones y color del barco");
        // An empty bow is refused even with a valid stern, and the stern is not saved either.
        phone.type("toBow", "");
        phone.type("toStern", "8");
        phone.tap("dimOkBut");
        assertNotNull(Phone.find("\"Formato Incorrecto\""));
        phone.tap("\"Ok\"");
        phone.tap("dimCancelBut");
        assertFalse(preferences().contains("dimension_toStern"));
    }

    @Test
    public void theDeterminantesItemShowsTheDocsFolderDocumentPageByPageOrNamesItWhenMissing() throws Exception {
        phone.start(ITripActivity.class.getName());
        phone.menu("action_determinantes");
        assertTrue(phone.current() instanceof DeterminantesActivity);
        // With no document, the message names the full path it looked for.
        String message = text("determinantesMessageView");
        assertTrue(message, message.startsWith("No se encontró el documento: ")
                && message.endsWith("/Documents/iSport1.0/Docs/determinantes.pdf"));
        phone.back();
        // Puts the PDF into the docs folder, so the next opening can find it.
        Phone.push(Constants.DOCS_FOLDER, "src/test/resources/docs/determinantes.pdf");
        phone.menu("action_determinantes");
        assertEquals(1 + 2, ((LinearLayout) Phone.find("pagesLayout")).getChildCount());   // the message, then a view a page
        // The message view stays first but empty once pages are shown.
        assertEquals("", text("determinantesMessageView"));
    }
}
