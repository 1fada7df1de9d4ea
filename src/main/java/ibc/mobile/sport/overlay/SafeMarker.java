/*
 * Mapsforge marker that carries a lookup key: an id, an mmsi or a token, depending on which of its
 * four constructors built it. Fields the chosen constructor skips keep their defaults, which are
 * null for id and token and 0 for mmsi. A plain marker built with the first constructor has none
 * of these keys set.
 */
package ibc.mobile.sport.overlay;

import ibc.mobile.sport.Interfaces.MmsiInterface;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

public class SafeMarker extends Marker implements MmsiInterface {
    private Integer id;
    private int mmsi; // MMSI号
    private String token;
    public SafeMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
    }

    public SafeMarker(Integer id, LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.id = id;
        // The id doubles as the mmsi, so getMmsi returns the same number; the other constructors
        // leave id null.
        this.mmsi = id;
    }

    public SafeMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, int mmsi) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.mmsi = mmsi;
    }

    public SafeMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, String token) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.token = token;
    }

    public int getId() { return id; }

    @Override
    public int getMmsi() { return mmsi; }

    /**
     * Non-null only for markers built with the token constructor.
     */
    public String getToken() { return token; }
}
