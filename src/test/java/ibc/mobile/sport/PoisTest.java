package ibc.mobile.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;

import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.host.Phone;
import ibc.mobile.sport.host.Stub;
import ibc.mobile.sport.overlay.SafeMarker;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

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

    /** The waypoint rows as "name|icon|lat|lon|showing|scope|backup_id", newest first. */
    private static List<String> rows() {
        List<String> out = new ArrayList<>();
        try (Cursor c = Phone.app().getContentResolver().query(IbcProvider.WAYPOINT_URI,
                new String[]{"name", "icon", "latitude", "longitude", "showing", "scope", "backup_id"}, null, null, "_id DESC")) {
            while (c.moveToNext()) {
                out.add(c.getString(0) + "|" + c.getString(1) + "|" + String.format(java.util.Locale.ROOT, "%.4f|%.4f",
                        c.getDouble(2), c.getDouble(3)) + "|" + c.getInt(4) + "|" + c.getInt(5) + "|" + c.getInt(6));
            }
        }
        return out;
    }

    /** The POI markers on the chart (their ids). */
    private static List<Integer> markers() {
        List<Integer> ids = new ArrayList<>();
        for (Layer layer : map().getLayerManager().getLayers()) {
            if (layer instanceof SafeMarker && ((SafeMarker) layer).getMmsi() > 0) ids.add(((SafeMarker) layer).getMmsi());
        }
        return ids;
    }

    /** A new POI at the chart centre through the marker button and the sheet. */
    private void newPoi(String name) throws Exception {
        phone.tap("markerView");
        phone.type("nameView", name);
        phone.tap("saveButton");
        phone.waitFor(300);
    }

    @Test
    public void aNewPoiAtTheChartCentreIsStoredWithItsSymbolAndShownWithItsLabel() throws Exception {
        phone.start(ITripActivity.class.getName());
        LatLong centre = map().getModel().mapViewPosition.getCenter();
        phone.tap("markerView");
        assertEquals("POI 1", ((android.widget.TextView) Phone.find("nameView")).getText().toString());
        phone.type("nameView", "Boya Norte");
        phone.type("notesView", "nota");
        phone.tap("markIconButton");
        assertNotNull(Phone.find("iconGridView"));
        phone.touch(90, 60);   // the first symbol of the grid
        assertNull(Phone.find("iconGridView"));
        assertTrue(phone.screen().contains("#markIconButton [image anchorage]"));
        phone.tap("saveButton");
        assertTrue(phone.waitUntil(() -> markers().contains(1), 3000));
        assertEquals(String.format(java.util.Locale.ROOT, "[Boya Norte|anchorage|%.4f|%.4f|1|-1|0]",
                centre.latitude, centre.longitude), rows().toString());
        assertNull(Phone.find("saveButton"));
    }
}
