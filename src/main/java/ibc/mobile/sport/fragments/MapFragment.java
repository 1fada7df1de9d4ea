/*
 * Shows the nautical map in a mapsforge MapView and keeps it in step with the bound
 * LocationService and the app's view models: own position and boat outline, AIS vessels and shared
 * reports, routes, tracks, points of interest, and the measuring and route-drawing tools.
 * onCreateView builds the widgets, three tile caches and an optional online base layer. On the
 * disk executor it then builds the offline map layers, then the label layer, and last the overlay
 * layers that own the self marker and its vectors, so these sit above the map. LiveData observers
 * push location, AIS, report, grid, route, track and POI data into dedicated layer lists, and most
 * of those lists are cleared and rebuilt on each update. Touch events go first to the map and then
 * to handleMovements, which drives the active tool held in currentMapTool. onPause saves the map
 * position and stops the background track loading, and onResume starts that loading again.
 */
package ibc.mobile.sport.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibc.mobile.sport.AppExecutors;
import ibc.mobile.sport.ITripActivity;
import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.Interfaces.MmsiInterface;
import ibc.mobile.sport.R;
import ibc.mobile.sport.adapters.ITripPoiAdapter;
import ibc.mobile.sport.adapters.InfoRecyclerAdapter;
import ibc.mobile.sport.adapters.SelectedRoutesAdapter;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.dialogs.BottomInfoDialog;
import ibc.mobile.sport.helpers.UIHelper;
import ibc.mobile.sport.mapsforge.ITripMapDataStoreLabelStore;
import ibc.mobile.sport.mapsforge.MapGraphicFactory;
import ibc.mobile.sport.models.AisVesselModel;
import ibc.mobile.sport.models.LocationModel;
import ibc.mobile.sport.overlay.AisMarker;
import ibc.mobile.sport.overlay.IdentifiedPolyline;
import ibc.mobile.sport.overlay.RotatingMarker;
import ibc.mobile.sport.overlay.SafeMarker;
import ibc.mobile.sport.overlay.SafePolygon;
import ibc.mobile.sport.overlay.SafePolyline;
import ibc.mobile.sport.overlay.SelectablePolyline;
import ibc.mobile.sport.pojo.GpsReport;
import ibc.mobile.sport.pojo.ITripPoi;
import ibc.mobile.sport.pojo.PoiModel;
import ibc.mobile.sport.pojo.ProfileModel;
import ibc.mobile.sport.pojo.RouteItem;
import ibc.mobile.sport.pojo.RouteModel;
import ibc.mobile.sport.pojo.RoutePoint;
import ibc.mobile.sport.pojo.ServerMapfile;
import ibc.mobile.sport.pojo.TrackModel;
import ibc.mobile.sport.pojo.TrackPoint;
import ibc.mobile.sport.routing.MeetingPoint;
import ibc.mobile.sport.routing.RoutingPoint;
import ibc.mobile.sport.services.LocationService;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.Constants;
import ibc.mobile.sport.utils.ESRITileSource;
import ibc.mobile.sport.utils.FormatUtils;
import ibc.mobile.sport.utils.IconType;
import ibc.mobile.sport.utils.LatLngValidator;
import ibc.mobile.sport.utils.MapUtils;
import ibc.mobile.sport.utils.MyColorUtils;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.utils.Validation;
import ibc.mobile.sport.viewmodels.DataViewModel;
import ibc.mobile.sport.viewmodels.ITripViewModel;
import ibc.mobile.sport.viewmodels.PoisViewModel;
import ibc.mobile.sport.viewmodels.RoutesViewModel;
import ibc.mobile.sport.viewmodels.SharedViewModel;
import ibc.mobile.sport.viewmodels.TracksViewModel;
import ibc.mobile.sport.views.CustomSpinner;
import ibc.mobile.sport.views.MapScaleBarImpl;
import ibc.mobile.sport.views.MapScaleBarView;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik;
import org.mapsforge.map.layer.labels.LabelLayer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;
import org.mapsforge.map.util.MapViewProjection;

/**
 * The hosting activity must be an ITripActivity, because nearly every method casts getActivity()
 * to that type. It must also implement OnMapFragmentListener, which onAttach checks. The fragment
 * is passed as the click listener of the search result adapter.
 */
public class MapFragment extends Fragment implements ITripPoiAdapter.OnITripPoiListener {
    /**
     * Values held in currentMapTool. NO, LENGTH, WPT_LENGTH and ROUTE are the values the code sets
     * and tests. toggleMapTools switches between them, and the waypoint length tool is entered
     * from a long press on a route point.
     */
    static final public int NO_MAP_TOOL = 0;
    static final public int LENGTH_MAP_TOOL = 1;
    static final public int AREA_MAP_TOOL = 2;
    static final public int WPT_LENGTH_MAP_TOOL = 3;
    static final public int ROUTE_MAP_TOOL = 4;
    /**
     * Bundle key for the snap flag. onSaveInstanceState writes it and onCreateView reads it to
     * re-enable snapping after the fragment is recreated.
     */
    private static final String BUNDLE_SNAP_TO_LOCATION = "snapToLocation";
    /**
     * Keys in preferencesFacade. onPause stores the map centre and zoom under these keys, and
     * initializeMapModel reads them back with 0 as the default.
     */
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ZOOM_LEVEL = "zoomLevel";
    public static final int NO_WPT_TOOL = 0;
    public static final int LENGTH_WPT_TOOL = 1;
    /**
     * Zoom level used to read POIs from map files. A long press reads the single level-13 tile
     * under the pressed point. A text search reads every level-13 tile that covers each file's
     * bounding box.
     */
    private static final byte QUERY_ZOOM_LEVEL = (byte) 13;
    private static final byte WHOLE_ZOOM_LEVEL = (byte) 0;
    private static MapFragment instance;
    public OnMapFragmentListener mapFragmentCallback;
    public MapView mapView;
    /**
     * createTileCaches fills this list in a fixed order, and other code reads it by index. Index 0
     * backs the offline map renderer, index 1 the downloaded base map, and index 2 the world map
     * renderer.
     */
    protected List<TileCache> tileCaches = new ArrayList<TileCache>();
    /**
     * Combines the offline .map files, leaving out world.map and any file whose name contains
     * overlay, label or pois. It is built on the disk executor and is later read by long-press
     * queries and by the label store.
     */
    private MultiMapDataStore multiMapDataStore;
    private TileRendererLayer worldRendererLayer;
    private TileRendererLayer tileRendererLayer;
    private LabelLayer labelLayer;
    private Layers mapLayers;
    private LayerManager layerManager;
    private boolean isDragging = false;
    private boolean snapToLocation = false;
    /**
     * Set to false while the user drags the AIS seek bar, so incoming simulator progress does not
     * move the thumb under the finger. It is set back to true when the finger lifts.
     */
    private boolean updateAisSeekBar = true;
    /**
     * addOverlayLayers creates the marker with no position, and onUpdateLocation places and
     * rotates it. Range rings and distance circles are inserted at its index in the layer list, so
     * they draw just below it.
     */
    private RotatingMarker selfMarker;
    /**
     * Polygon of the boat outline. Its points are rebuilt on every location update from the
     * configured or reported dimensions.
     */
    private Polygon selfShape;
    /**
     * Parts of the free length tool. initLengthTool creates them, and handleMovements moves the
     * circle radius and the end marker on each ACTION_MOVE.
     */
    private Circle lengthToolCircle;
    private Marker lengthToolEndMarker;
    private Marker toolMarker;
    /**
     * Marks the routing goal. showFocusMarker creates it with no position, and while the service
     * is routing each location update moves it to the goal.
     */
    private SafeMarker focusMarker;
    private TileDownloadLayer downloadLayer;
    private TileRendererLayer overlayRendererLayer;
    /**
     * POI markers by id. The list is emptied when a new POI list arrives. deletePoiMarker takes
     * matching markers off the map but leaves them in this list.
     */
    List<SafeMarker> markerArray;
    /**
     * Each showRoute call replaces both route lists, so they hold the markers and line of the
     * route drawn most recently. clearRoutes removes whatever these lists hold at that moment.
     */
    List<SafeMarker> routeMarkerArray;
    List<SafeMarker> routingMarkerArray;
    List<SafeMarker> buoyArray;
    List<SafeMarker> meetingMarkers;
    /**
     * Range rings from the last location update. dropRingLayers removes them from the map and
     * starts a new list before fresh rings are added.
     */
    private List<Layer> ringLayers;
    /**
     * Vessel outlines, speed vectors, AIS markers, aid-to-navigation markers and starred meeting
     * markers from the last AIS update. The list is rebuilt from scratch on every AIS update.
     */
    private ArrayList<Layer> shipLayers;
    /**
     * Markers for shared GPS reports. The list is kept apart from the AIS list so that each
     * observer clears only its own markers.
     */
    private ArrayList<Layer> sharedLayers;
    /**
     * Look-ahead boat outlines from the last location update. dropShapeLayers removes them on
     * every update, even when the feature is off.
     */
    private List<Layer> proyShapes;
    /**
     * The five distance circles drawn by drawCircleLayers.
     */
    private List<Layer> circleLayers;
    List<SafeMarker> buoyMarkers;
    List<Polyline> routePolylineArray;
    List<Polyline> routingLineArray;
    /**
     * Background tasks started by showTrackedLines. onPause cancels them with interruption, and
     * each task checks the interrupt flag before it starts work.
     */
    private Future<?> selfTrackFutureTask;
    private Future<?> othersTracksFutureTask;
    private Handler centerHandler;
    /**
     * Map centre at the previous touch event. A move that changes it turns snap-to-location off.
     */
    private LatLong lastMapCenter;
    private Integer lastZoomLevel;
    private ImageView crossView;
    private FrameLayout rightMenuLayout;
    private ImageView rightMenuButton;
    private FrameLayout zoomInLayout;
    private ImageView zoomInView;
    private FrameLayout zoomOutLayout;
    private ImageView zoomOutView;
    private FrameLayout snapToLocationLayout;
    private ImageView snapToLocationView;
    private ImageView markerView;
    private FrameLayout markerLayout;
    private ImageView lengthToolView;
    private FrameLayout lengthToolLayout;
    private ImageView routeToolView;
    private SeekBar xtkBar;
    private FrameLayout backPaneLayout;
    private SeekBar aisSeekBar;
    private ImageView aisPlayImageView;
    private TextView aisBuffTextView;
    private TextView shortInfoView;
    private Polyline lengthToolWay;
    private Polyline routeToolWay;
    private Polyline routeWay;
    private Polyline selfHeadingLine;
    private Polyline selfMotionLine;
    private Marker selfMotionPoint;
    private Polyline boxLine;
    /**
     * Lines of tracked vessels, keyed by MMSI. It is a synchronized list, and every loop over it
     * also holds its lock, because iteration is not covered by the wrapper.
     */
    private List<IdentifiedPolyline> trackedLines;
    /**
     * When true, the next valid location update turns snapping on and then clears this flag, so
     * the map is centred only once.
     */
    private boolean centerAtFirstFix;
    /**
     * Own track being recorded. On resume its points are loaded from the database, and after that
     * they come from tracked updates flagged as self.
     */
    private Polyline recordLine;
    /**
     * Dashed line from own position to the routing goal. It is shown only while routing with
     * routing type 1.
     */
    private Polyline routingLine;
    /**
     * Layers owned by the active tool. clearToolItems removes all of them whenever the tool
     * changes.
     */
    private List<Layer> toolsItems = new ArrayList<Layer>();
    /**
     * Dot markers of the route being drawn. They are rebuilt on every change of the in-memory
     * route.
     */
    private List<Layer> routeItems = new ArrayList<Layer>();
    /**
     * Slots 0, 1 and 2 hold the route id, the start point id and the end point id of the waypoint
     * distance tool.
     */
    private Integer[] lengthWptArr = {null, null, null, null, null};
    /**
     * True from the choice of the start waypoint until a successful tap on the end waypoint. While
     * it is false in waypoint mode, the next touch on the map ends the tool.
     */
    private boolean wptMeasuring = false;
    /**
     * One of the *_MAP_TOOL values. handleMovements and the route point marker callbacks read it
     * to decide what a touch does.
     */
    private int currentMapTool = NO_MAP_TOOL;
    private int currentWptTool = NO_WPT_TOOL;
    /**
     * Base map choice from ITripViewModel. 0 adds no download layer, and 1 to 3 each pick an
     * online tile source. Values below 2 select the full render theme, and other values select the
     * overlay theme.
     */
    private int currentBaseLayer;
    /**
     * Preference values captured when the view is built. onResume compares them with fresh values
     * and reapplies only those that changed.
     */
    private int currentTileSize;
    private String currentRotationMode;
    private Boolean currentHwAcceleration;
    private String currentNightMode;
    /**
     * Preferences named after the activity class. They hold the saved map position.
     */
    private AndroidPreferences preferencesFacade;
    /**
     * Default shared preferences. They hold display, vector, ring, dimension and unit settings.
     */
    private PreferencesFacade defPreferencesFacade;
    /**
     * Preferences that hold the profile as JSON, which onCreateView parses with Gson.
     */
    private PreferencesFacade profilePrefs;
    private DataViewModel dataViewModel;
    private SharedViewModel sharedViewModel;
    private RoutesViewModel routesViewModel;
    private TracksViewModel tracksViewModel;
    private PoisViewModel poisViewModel;
    private ITripViewModel iTripViewModel;
    private Tile currTile = null;
    private CompletableFuture<Void> layersFutureChain;
    private ProfileModel profileModel;
    private int tac = 0;
    /**
     * mService is null until the first connection, so calls made before then need this flag. It is
     * set to false on disconnect.
     */
    private boolean mBound = false;
    private LocationService mService;
    private FrameLayout bottomSheet;
    private EditText routePointView;
    private EditText routeNameView;
    private Button addPointButton;
    private Button saveRouteButton;
    private BottomSheetBehavior sheetBehavior;
    /**
     * Routes under the last long press on route lines, with a placeholder entry at index 0. The
     * routes spinner shows this list and empties it when it closes.
     */
    private List<RouteItem> selectedRoutes = new ArrayList<RouteItem>();
    /**
     * Bitmap of the most recent info bubble. Each new bubble replaces the reference.
     */
    private Bitmap bubble;
    private InfoRecyclerAdapter infoAdapter;
    private RecyclerView infoGrid;
    private SearchView searchView;
    private Spinner searchSpinner;
    private CustomSpinner routesSpinner;
    private LabelLayer sondLayer;
    private ITripMapDataStoreLabelStore sondStore;
    private ITripMapDataStoreLabelStore labelStore;
    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection mConnection = new ServiceConnection() {

        // Runs on the main thread once the service binds, and brings the AIS bar up to date. The
        // icon shows play while the simulator is paused and pause otherwise. The label reads
        // buffering while the activity has no AIS file name, and shows the file name after that.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocationService, cast the IBinder and get the LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            setAisBarPlayButton(mService.isAisSimulatorPaused() ? getActivity().getResources().getDrawable(R.drawable.baseline_play_circle_outline_24) : getActivity().getResources().getDrawable(R.drawable.baseline_pause_circle_outline_24));
            setAisPlayTextView(((ITripActivity) getActivity()).getCurrentAisFileName().equals("") ? getActivity().getResources().getString(R.string.label_buffering) : new File(((ITripActivity) getActivity()).getCurrentAisFileName()).getName());
        }

        // Only clears the flag. mService keeps its last reference, so callers must test mBound
        // rather than test mService for null.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Takes no arguments. The fragment gets its state from view models, preferences and the bound
     * service.
     */
    public static MapFragment newInstance() {
        MapFragment frag = new MapFragment();

        return frag;
    }

    /**
     * Binds to LocationService as soon as the fragment is created, so the connection usually
     * exists by the time views react to data; onDestroy unbinds. ITripViewModel is scoped to the
     * activity, unlike the application-scoped view models built in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getActivity().bindService(new Intent(getActivity(), LocationService.class), mConnection, Context.BIND_AUTO_CREATE);
        super.onCreate(savedInstanceState);
        iTripViewModel = new ViewModelProvider(requireActivity()).get(ITripViewModel.class);
    }

    /**
     * Registers the fragment's options menu, which onCreateOptionsMenu inflates.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

    }

    /**
     * The snap flag lives on the activity. It is stored here so onCreateView can restore snapping
     * and the icon tint after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save our own state now
        outState.putBoolean(BUNDLE_SNAP_TO_LOCATION, ((ITripActivity) getActivity()).snapToLocation);
    }

    /**
     * Called by a pan, by a jump to a vessel or meeting point, and by the snap button, so the next
     * location update does not pull the map back. Clearing the colour filter returns the icon to
     * its normal look.
     */
    public void disableSnapToLocation(boolean showToast) {

        ((ITripActivity) getActivity()).snapToLocation = false;
        snapToLocationView.getDrawable().setColorFilter(null);
    }

    /**
     * Centres the map at once when no screen offset is set. With an offset, the first centring
     * waits for the next location update in onUpdateLocation, and a toast appears if a position is
     * already known. The icon is tinted dark blue, or bright blue when night mode value 2 is
     * active.
     */
    public void enableSnapToLocation(boolean showToast) {
        ((ITripActivity) getActivity()).snapToLocation = true;
        if (!((ITripActivity) getActivity()).isScreenOffset()) {
            snapToMe();
        } else {
            if (mBound && mService.getLatitude() != 91 && mService.getLongitude() != 181)
                Toast.makeText(getActivity(), "Calculando offset de pantalla...", Toast.LENGTH_SHORT).show();
        }
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), ((ITripActivity) requireActivity()).getNightMode() != 2 ? android.R.color.holo_blue_dark : android.R.color.holo_blue_bright), PorterDuff.Mode.SRC_IN);
        snapToLocationView.getDrawable().setColorFilter(colorFilter);
    }

    /**
     * Centres the map on the service's last position. Without a screen offset the position becomes
     * the centre. With an offset, the centre is shifted so the position appears toward the side
     * the boat is heading, which leaves more map ahead of it. Does nothing when unbound or when no
     * position is known.
     */
    public void snapToMe() {
        // A latitude of 91 or a longitude of 181 marks a position without fix
        if (mBound && mService.getLatitude() != 91 && mService.getLongitude() != 181) {
            if (((ITripActivity) getActivity()).isScreenOffset()) {
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                double semiWidth = (double) dm.widthPixels / 2;
                double semiHeight = (double) dm.heightPixels / 2;
                double rotation = new Double(0);
                // The heading is used only in heading rotation mode and only when the service
                // reports one. Otherwise the course from getBearing is used.
                if (currentRotationMode.equals("heading") && mService.getHeading() != 511) {
                    rotation = new Double(mService.getHeading());
                } else {
                    rotation = new Double(mService.getBearing());
                }
                // Zero is replaced with a value just under 360 so that the rotation > 0 test in
                // the rotated-map branch still projects a point when heading due north. Both
                // angles give the same direction.
                if (rotation == 0) {
                    rotation = 359.99999;
                }

                // When this flag is off, onUpdateLocation does not rotate the map, so the offset
                // can be worked out in screen pixels. The else branch handles the rotated map by
                // working in metres on the ground.
                if (!((ITripActivity) getActivity()).isNorthFixed()) {
                    // Offset along the rotation direction, clipped to the screen edges
                    double diagonal_length = Math.sqrt(Math.pow(semiWidth, 2) + Math.pow(semiHeight, 2));
                    // Example on a 1080 by 1920 screen: semiWidth is 540, semiHeight is 960 and
                    // the diagonal is about 1101. At rotation 90, cateto_opuesto is about 1101 and
                    // cateto_adyacente about 0. The width clip scales the second by 540/1101 and
                    // sets the first to 540, so after the 0.7 factor the centre lands 378 pixels
                    // right of the position.
                    double cateto_opuesto = Math.sin(Math.toRadians(rotation)) * diagonal_length;
                    // Negated because screen y grows downward. At rotation 180 this gives +1101,
                    // which is clipped to 960, so the centre moves 672 pixels below the position
                    // and the position shows near the top of the screen.
                    double cateto_adyacente = -Math.cos(Math.toRadians(rotation)) * diagonal_length;
                    double moveX, moveY;
                    // Each clip scales the other component by the same ratio, so the offset keeps
                    // its direction and stays inside the half-screen rectangle.
                    if (cateto_opuesto > semiWidth) {
                        cateto_adyacente = cateto_adyacente * (semiWidth / cateto_opuesto);
                        cateto_opuesto = semiWidth;
                    } else if (cateto_opuesto < -semiWidth) {
                        cateto_adyacente = cateto_adyacente * (-semiWidth / cateto_opuesto);
                        cateto_opuesto = -semiWidth;
                    }
                    // The height clip runs after the width clip and can only shrink cateto_opuesto
                    // further, so the result stays within both limits.
                    if (cateto_adyacente > semiHeight) {
                        cateto_opuesto = cateto_opuesto * (semiHeight / cateto_adyacente);
                        cateto_adyacente = semiHeight;
                    } else if (cateto_adyacente < -semiHeight) {
                        cateto_opuesto = cateto_opuesto * (-semiHeight / cateto_adyacente);
                        cateto_adyacente = -semiHeight;
                    }
                    // Starts from the position's current pixel location, so the shift is measured
                    // from the boat and not from the present map centre.
                    Point centerPixels = new MapViewProjection(mapView).toPixels(new LatLong(mService.getLatitude(), mService.getLongitude()));

                    moveX = centerPixels.x + (cateto_opuesto * 0.7); //Reduzco el Desplazamiento un 30%
                    moveY = centerPixels.y + (cateto_adyacente * 0.7); //Reduzco el Desplazamiento un 30%
                    LatLong destLatLong = new MapViewProjection(mapView).fromPixels(moveX, moveY);
                    mapView.getModel().mapViewPosition.setCenter(destLatLong);

                } else {
                    // Rotated map: screen offsets would point the wrong way once the map turns, so
                    // the code measures the ground distance of a point 0.7 of the half height
                    // below the position. It then moves that distance from the position along the
                    // rotation bearing. With semiHeight 960 this is 672 pixels, converted to
                    // metres at the current zoom.
                    Point centerPixels = new MapViewProjection(mapView).toPixels(new LatLong(mService.getLatitude(), mService.getLongitude()));
                    double moveY = centerPixels.y + (semiHeight * 0.7); //Reduzco el Desplazamiento un 30%
                    LatLong prevLatLong = new MapViewProjection(mapView).fromPixels(centerPixels.x, moveY);
                    LatLong destLatLong = prevLatLong;

                    if (rotation > 0) {
                        double dist = new Double(MapUtils.distanceBetween(mService.getLatitude(), mService.getLongitude(), prevLatLong.latitude, prevLatLong.longitude));
                        destLatLong = MapUtils.getDestinationPoint(new LatLong(mService.getLatitude(), mService.getLongitude()), rotation, dist);
                    }
                    mapView.getModel().mapViewPosition.setCenter(destLatLong);
                }

            } else {
                // No offset set, so the position becomes the exact centre.
                mapView.getModel().mapViewPosition.setCenter(new LatLong(mService.getLatitude(), mService.getLongitude()));
            }
        }
    }

    /**
     * The flag is held by the activity, so it survives the rebuilding of this fragment's view.
     */
    public boolean isSnapToLocationEnabled() {
        return ((ITripActivity) getActivity()).snapToLocation;
    }

    private boolean isCenterAtFirstFix() {
        return centerAtFirstFix;
    }

    private void setCenterAtFirstFix(boolean centerAtFirstFix) {
        this.centerAtFirstFix = centerAtFirstFix;
    }

    /**
     * Asks the activity to show its AIS windows again, then requires OnMapFragmentListener. An
     * activity without it fails here with a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((ITripActivity) getActivity()).reShowAisWindows();
        try {
            mapFragmentCallback = (OnMapFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMapFragmentListener");
        }
    }

    /**
     * Drops the callback so that a detached fragment keeps no reference to the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mapFragmentCallback = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Returns true for the large and extra large screen size classes, where 4 is the value of
     * Configuration.SCREENLAYOUT_SIZE_XLARGE. onCreateView uses it to enlarge the short info text.
     */
    public boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Builds everything in a set order. First the view models and preferences, then widgets and
     * listeners, the saved map position and the scale bar. Next come the tile caches, the download
     * layer and the asynchronous chain of map layers, and last the LiveData observers. The caches
     * must exist before either layer step, because both read them by index.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ITripApplication application = ((ITripApplication) requireActivity().getApplication());

        // The application is passed as the store owner, so these view models are shared across the
        // whole app and outlive this fragment.
        dataViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(DataViewModel.class);
        sharedViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(SharedViewModel.class);
        routesViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(RoutesViewModel.class);
        tracksViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(TracksViewModel.class);
        poisViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(PoisViewModel.class);
        // Private preferences named after the activity class. onPause writes the map position
        // here, and initializeMapModel reads it.
        preferencesFacade = new AndroidPreferences(requireActivity().getSharedPreferences(getActivity().getClass().getSimpleName(), 0));
        defPreferencesFacade = new AndroidPreferences(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        profilePrefs = new AndroidPreferences(requireActivity().getSharedPreferences("profilePrefs", 0));

        Gson gson = new Gson();
        String profileJson = profilePrefs.getString("profile_json", null);
        Type type = new TypeToken<ProfileModel>() {
        }.getType();
        // Gson returns null for a missing profile string, so profileModel can be null.
        profileModel = gson.fromJson(profileJson, type);

        currentNightMode = defPreferencesFacade.getString("nightModeColors", getString(R.string.pref_night_colors_default));
        currentTileSize = Integer.parseInt(defPreferencesFacade.getString("tileSize", getString(R.string.pref_tilesize_default)));
        currentHwAcceleration = defPreferencesFacade.getBoolean("hwAccelerated", false);
        mapView = null;

        View view = inflater.inflate(R.layout.fragment_map_itrip, container, false);
        mapView = (MapView) view.findViewById(R.id.mapView);
        // Must run after findViewById, because it sets the layer type of this map view from the
        // hardware acceleration preference.
        setGraphicAccelerationType();

        centerHandler = new Handler();

        rightMenuLayout = (FrameLayout) view.findViewById(R.id.rightMenuLayout);
        rightMenuButton = (ImageView) view.findViewById(R.id.rightMenuButton);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ITripActivity) getActivity()).openRightDrawer();
            }
        });
        zoomInLayout = (FrameLayout) view.findViewById(R.id.zoomInLayout);
        zoomInView = (ImageView) view.findViewById(R.id.zoomInButton);
        zoomInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.getModel().mapViewPosition.zoomIn();
            }
        });
        zoomOutLayout = (FrameLayout) view.findViewById(R.id.zoomOutLayout);
        zoomOutView = (ImageView) view.findViewById(R.id.zoomOutButton);
        zoomOutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.getModel().mapViewPosition.zoomOut();
            }
        });
        searchView = (SearchView) view.findViewById(R.id.searchButton);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Clears and collapses the search box before the background search starts. Returning
            // false leaves the SearchView's own submit handling in place.
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.setQuery("", false);
                searchView.setIconified(true);
                queryMapString(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchSpinner = (Spinner) view.findViewById(R.id.searchSpinner);
        searchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Result entries with empty coordinates, such as the no-result entry, are skipped. Any
            // other entry centres the map on its point.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ITripPoi selectedPoi = (ITripPoi) searchSpinner.getSelectedItem();
                if (!selectedPoi.getLongitude().equals("") && !selectedPoi.getLatitude().equals("")) {
                    setMapCenter(new LatLong(Double.parseDouble(selectedPoi.getLatitude()), Double.parseDouble(selectedPoi.getLongitude())));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        routesSpinner = (CustomSpinner) view.findViewById(R.id.routesSpinner);
        routesSpinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            // Emptying the list lets the next long press on a route start a new selection with the
            // placeholder entry.
            @Override
            public void onSpinnerClosed() {

                if (routesSpinner.getAdapter() instanceof SelectedRoutesAdapter) {
                    selectedRoutes.clear();
                }

            }
        });
        routesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Only real routes have ids above zero, so picking the placeholder with id 0 opens
            // nothing. For a real route, a dialog asks for the direction and passes the route id
            // to the activity with 0 for ascending or 1 for descending.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                RouteItem item = (RouteItem) routesSpinner.getSelectedItem();
                if (item.getId() > 0) {
                    View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.nav_direction_dialog, null);


                    TextView ascView = (TextView) dialogView.findViewById(R.id.ascView);
                    TextView descView = (TextView) dialogView.findViewById(R.id.descView);

                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                            .setTitle(R.string.label_nav_direction)
                            .setView(dialogView)
                            .setIcon(R.drawable.baseline_navigation_24);

                    AlertDialog dialog = builder.create();

                    ascView.setOnClickListener(v -> {
                        ((ITripActivity) requireActivity()).onRouteNavIni(item.getId(), 0);
                        dialog.dismiss();
                    });
                    descView.setOnClickListener(v -> {
                        ((ITripActivity) requireActivity()).onRouteNavIni(item.getId(), 1);
                        dialog.dismiss();
                    });
                    dialog.show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        snapToLocationLayout = (FrameLayout) view.findViewById(R.id.snapToLocationLayout);
        snapToLocationView = (ImageView) view.findViewById(R.id.snapToLocationView);

        // Restores snapping after recreation, using the flag saved in onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_SNAP_TO_LOCATION)) {
            enableSnapToLocation(true);
        }
        snapToLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSnapToLocationEnabled()) {
                    disableSnapToLocation(true);
                } else {
                    enableSnapToLocation(true);
                }
            }
        });
        markerLayout = (FrameLayout) view.findViewById(R.id.markerLayout);
        markerView = (ImageView) view.findViewById(R.id.markerView);
        // Opens the activity's marker dialog for a new marker at the map centre, with id 0.
        markerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setToolMarker();
            }
        });
        lengthToolLayout = (FrameLayout) view.findViewById(R.id.lengthToolLayout);
        lengthToolView = (ImageView) view.findViewById(R.id.lengthToolView);
        lengthToolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMapTools(LENGTH_MAP_TOOL);
            }
        });
        routeToolView = (ImageView) view.findViewById(R.id.routeToolView);
        routeToolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMapTools(ROUTE_MAP_TOOL);
            }
        });
        crossView = (ImageView) view.findViewById(R.id.crosshairImage);


        shortInfoView = (TextView) view.findViewById(R.id.shortInfoView);
        if (isTablet(getActivity())) {
            shortInfoView.setTextSize(20);
        }
        xtkBar = (SeekBar) view.findViewById(R.id.xtkBar);
        xtkBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress at the moment the finger went down. onProgressChanged resets any user move
            // to this value.
            int originalProgress;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                return;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                originalProgress = xtkBar.getProgress();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                // The bar is display only, user changes are reverted
                if (fromUser) {
                    xtkBar.setProgress(originalProgress);
                }
            }
        });
        updateXtkBarThumb();
        updateXtkBarVisibility();


        backPaneLayout = (FrameLayout) view.findViewById(R.id.backPaneLayout);
        aisBuffTextView = (TextView) view.findViewById(R.id.aisBuffTextView);
        aisPlayImageView = (ImageView) view.findViewById(R.id.aisPlayImageView);
        aisSeekBar = (SeekBar) view.findViewById(R.id.playSeekBar);
        aisSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // On release, the simulator restarts from the chosen line, and the label reads
            // buffering until the seek data reports that it is initialized. Observer updates of
            // the bar resume even when the service is not bound.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mBound) {
                    ((ITripActivity) getActivity()).showLoadingBar();
                    setAisPlayTextView(getActivity().getResources().getString(R.string.label_buffering));
                    mService.startGpsModeAisSim(((ITripActivity) getActivity()).getCurrentAisFileName(), seekBar.getProgress());
                }
                updateAisSeekBar = true;
            }

            // Stops the AIS seek observer from moving the thumb while the user drags it.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                updateAisSeekBar = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
            }
        });

        updateAisBarVisibility();
        // Toggles the simulator and shows the icon for the next action: pause while running, play
        // while paused.
        aisPlayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBound) {
                    if (mService.isAisSimulatorPaused()) {
                        mService.resumeGpsModeAisSim();
                        setAisBarPlayButton(getActivity().getResources().getDrawable(R.drawable.baseline_pause_circle_outline_24));
                    } else {
                        mService.pauseGpsModeAisSim();
                        setAisBarPlayButton(getActivity().getResources().getDrawable(R.drawable.baseline_play_circle_outline_24));
                    }
                }
            }
        });

        // Restores the position that onPause saved, before the tile size and rotation are applied.
        initializeMapModel();

        mapView.setClickable(true);

        int densityDpi = getResources().getDisplayMetrics().densityDpi;

        // Runs before any layer exists. It sets the overdraw factor, the initial rotation and the
        // fixed tile size on the map model.
        setMapTileSize();

        // The built-in scale bar is hidden and replaced by a MapScaleBarView that observes the map
        // position and shows metric and imperial units.
        mapView.getMapScaleBar().setVisible(false);

        MapScaleBarImpl mapScaleBar = new MapScaleBarImpl(mapView.getModel().mapViewPosition,
                mapView.getModel().mapViewDimension,
                AndroidGraphicFactory.INSTANCE,
                mapView.getModel().displayModel);

        mapScaleBar.setVisible(true);
        mapScaleBar.setScaleBarMode(DefaultMapScaleBar.ScaleBarMode.BOTH);
        mapScaleBar.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE);
        mapScaleBar.setSecondaryDistanceUnitAdapter(ImperialUnitAdapter.INSTANCE);

        MapScaleBarView mapScaleBarView = (MapScaleBarView) view.findViewById(R.id.mapScaleBarView);
        mapScaleBarView.setMapScaleBar(mapScaleBar);

        mapView.getModel().mapViewPosition.addObserver(mapScaleBarView);

        // Zoom is driven by the custom buttons. The limits match the 0 to 24 range that
        // initializePosition sets on the position model.
        mapView.setBuiltInZoomControls(false);
        mapView.getMapZoomControls().setZoomLevelMin((byte) 0);
        mapView.getMapZoomControls().setZoomLevelMax((byte) 24);

        // Falls back to the default position when the restored centre is exactly 0,0, which is
        // what an empty preference store produces.
        initializePosition(mapView.getModel().mapViewPosition);

        layerManager = mapView.getLayerManager();
        mapLayers = layerManager.getLayers();

        shipLayers = new ArrayList<Layer>();
        sharedLayers = new ArrayList<Layer>();
        buoyMarkers = new ArrayList<SafeMarker>();
        ringLayers = new ArrayList<Layer>();
        // Synchronized because tracked lines are changed from posted UI work and from observer
        // loops, and all of these also lock the list.
        trackedLines = Collections.synchronizedList(new ArrayList<IdentifiedPolyline>());
        proyShapes = new ArrayList<Layer>();
        circleLayers = new ArrayList<Layer>();

        meetingMarkers = new ArrayList<SafeMarker>();

        // Read before the cache and layer steps, because they choose sources and themes from this
        // value.
        currentBaseLayer = iTripViewModel.getCurrentBaseMap();

        // Order matters: the download and renderer steps read caches 1, 2 and 0 by index. The
        // download layer is also added synchronously, so it sits beneath the offline layers that
        // arrive later.
        createTileCaches();
        createDownloadLayer();
        createTileMapfileLayers();

        // The map handles the gesture first, so its position already reflects the move when
        // handleMovements reads the centre. Returning true consumes the event.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mapView.onTouchEvent(motionEvent);
                handleMovements(motionEvent);
                return true;
            }
        });

        dataViewModel.getLocationData().observe(getViewLifecycleOwner(), locationModel -> {
            if (locationModel != null) {
                onUpdateLocation(locationModel);
            }
        });
        // When the connection state turns false, the self marker switches to a question mark icon
        // and loses its rotation. It is placed on the service's last position, or on the map
        // centre when no position is known. Errors are printed and ignored.
        dataViewModel.getConnState().observe(getViewLifecycleOwner(), state -> {
            try {
                if (state != null) {
                    if (!state) {
                        if (selfMarker != null) {
                            int selfMarkerDrawable;
                            if (((ITripActivity) getActivity()).getNightMode() != 2) {
                                selfMarkerDrawable = R.drawable.question_red;
                            } else {
                                selfMarkerDrawable = R.drawable.question_white;
                            }
                            selfMarker.setBitmap(AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(selfMarkerDrawable)));
                            selfMarker.setRotation(0);
                            if (mBound) {
                                if (mService.getLatitude() != 91 && mService.getLongitude() != 181) {
                                    selfMarker.setLatLong(new LatLong(mService.getLatitude(), mService.getLongitude()));
                                } else {
                                    selfMarker.setLatLong(mapView.getModel().mapViewPosition.getCenter());
                                }
                            }
                            selfMarker.requestRedraw();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });


        initializeDynamicGrid(view);

        sharedViewModel.getReportsData().observe(getViewLifecycleOwner(), reportData -> {
            // The reports keep their own layer list, so AIS updates and report updates do not
            // remove each other's markers.
            dropSharedMarkers();
            // Reports without a usable position are skipped. The label is the part of the email
            // before '@'. An email without '@' makes substring throw, and only that report is
            // skipped.
            for (GpsReport gpsReport : reportData) {
                try {
                    if (Double.parseDouble(gpsReport.getLatitude()) != 91 && Double.parseDouble(gpsReport.getLongitude()) != 181) {
                        LatLong itemPoint = new LatLong(Double.parseDouble(gpsReport.getLatitude()), Double.parseDouble(gpsReport.getLongitude()));
                        // The cog text passes through Double and Float to become the marker
                        // rotation. A non-numeric cog throws, and that report is dropped.
                        Double course = Double.parseDouble(gpsReport.getCog());
                        int vesselDrawableId = ((ITripActivity) getActivity()).getNightMode() != 2 ? R.drawable.vessel_black : R.drawable.vessel_white;
                        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(requireActivity().getResources().getDrawable(vesselDrawableId));
                        AisMarker aisMarker = new AisMarker(itemPoint, bitmap, 0, 0, gpsReport.getEmail().substring(0, gpsReport.getEmail().indexOf('@')), Float.parseFloat(Double.toString(course)), gpsReport.getToken());
                        sharedLayers.add(aisMarker);
                        layerManager.getLayers().add(aisMarker);
                        // A redraw is requested once for each report added.
                        layerManager.redrawLayers();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Each AIS update takes every layer of the previous update off the map. It then rebuilds
        // outlines, speed vectors, markers, meeting markers and aid markers from the full vessel
        // list. A vessel that throws is skipped without stopping the loop.
        dataViewModel.getAisData().observe(getViewLifecycleOwner(), aisMap -> {
            dropShipMarkers();

            Iterator<AisVesselModel> aisIter = aisMap.iterator();
            while (aisIter.hasNext()) {
                try {
                    AisVesselModel vessel = aisIter.next();
                    if (vessel.latitude != 91 && vessel.longitude != 181) {
                        final int mmsi = vessel.mmsi;
                        String label = vessel.vessel_name;
                        // The label falls back from the vessel name to the MMSI text.
                        if (label == null || label.isEmpty()) {
                            label = vessel.mmsi.toString();
                        }
                        if (label == null || label.isEmpty()) {
                            label = "AIS Ship";
                        }
                        LatLong itemPoint = new LatLong(vessel.latitude, vessel.longitude);
                        // Message type 21 is an aid to navigation report
                        if (vessel.message_type != 21) {
                            Float course = vessel.course.floatValue();
                            // The outline and the marker point along the heading when one is
                            // reported, and along the course otherwise.
                            Double bowCourse = (vessel.heading != 511) ? Double.parseDouble(Integer.toString(vessel.heading)) : course;
                            Paint paintFill = MapUtils.createPaint(Color.parseColor("#80CCCCCC"), 2, Style.FILL);
                            Paint paintStroke = MapUtils.createPaint(ContextCompat.getColor(getContext(), R.color.colorOnSecondary), 2, Style.STROKE);
                            SafePolygon polygon = new SafePolygon(paintFill, paintStroke, AndroidGraphicFactory.INSTANCE, mapView.getModel().displayModel);
                            // The outline needs all four distances from the reference point. A
                            // vessel missing any of them gets a marker but no outline. The
                            // distances are passed in the order bow, starboard, stern, port.
                            if ((vessel.to_bow != null && vessel.to_port != null) && (vessel.to_stern != null && vessel.to_starboard != null)) {
                                List<LatLong> coordList = MapUtils.getBoatVertices(itemPoint, bowCourse, Double.parseDouble(Integer.toString(vessel.to_bow)), Double.parseDouble(Integer.toString(vessel.to_starboard)), Double.parseDouble(Integer.toString(vessel.to_stern)), Double.parseDouble(Integer.toString(vessel.to_port)));
                                Iterator<LatLong> coordIter = coordList.iterator();
                                while (coordIter.hasNext()) {
                                    LatLong coord = coordIter.next();
                                    polygon.getLatLongs().add(coord);
                                }
                                shipLayers.add(polygon);
                                layerManager.getLayers().add(polygon);
                            }
                            // The vector length is vecFactor * 60 * speed * 1852 / 3600 metres,
                            // which is the distance covered in vecFactor minutes at a speed in
                            // knots. Example: factor 6 at speed 10 gives 1852 m. A missing speed
                            // counts as 0.
                            if (((ITripActivity) getActivity()).isTrueMotionEnabled()) {
                                float density = getResources().getDisplayMetrics().density;
                                int strokeWidth = defPreferencesFacade.getInt("vectorSetting_width", 2) * (int) density;
                                // The outline shares this Paint, so widening it here also widens
                                // that outline's stroke.
                                paintStroke.setStrokeWidth(strokeWidth);
                                SafePolyline polyline = new SafePolyline(paintStroke, AndroidGraphicFactory.INSTANCE, mapView.getModel().displayModel);
                                // The factor preference must be an integer string. parseInt
                                // rejects a decimal value, which throws and skips this vessel.
                                Double vecFactor = Double.parseDouble(Integer.valueOf(Integer.parseInt(defPreferencesFacade.getString("vectorSetting_factor", getActivity().getResources().getString(R.string.vector_factor_default)))).toString());
                                polyline.getLatLongs().add(itemPoint);
                                polyline.getLatLongs().add(MapUtils.getDestinationPoint(itemPoint, Double.valueOf(course), Double.valueOf(vecFactor * 60 * ((vessel.speed != null ? vessel.speed : 0) * 1852 / 60 / 60))));
                                shipLayers.add(polyline);
                                layerManager.getLayers().add(polyline);
                            }
                            int vesselDrawableId = ((ITripActivity) getActivity()).getNightMode() != 2 ? R.drawable.vessel_black : R.drawable.vessel_white;
                            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(requireActivity().getResources().getDrawable(vesselDrawableId));
                            // A long press inside the marker opens the activity's AIS window for
                            // this MMSI. Taps return false, so they go on to other layers.
                            AisMarker aisMarker = new AisMarker(itemPoint, bitmap, 0, 0, vessel.mmsi, label, Float.parseFloat(Double.toString(bowCourse))) {
                                @Override
                                public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
                                    if (contains(thisXY, tapXY, mapView)) {
                                        ((ITripActivity) getActivity()).createAisWindow(mmsi);
                                        return true;
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                                    return false;
                                }
                            };
                            shipLayers.add(aisMarker);
                            layerManager.getLayers().add(aisMarker);
                            // Starred vessels that have a computed meeting point also get a meet
                            // icon (type 0) or an overtake icon, labelled with the vessel label.
                            // The marker goes into shipLayers, so the next update removes it.
                            if (vessel.starred == 1 && vessel.meetingPoint != null) {
                                LatLong meetLatLong = new LatLong(vessel.meetingPoint.latitude, vessel.meetingPoint.longitude);
                                Bitmap meetBitmap = MapGraphicFactory.convertToBitmap(vessel.meetingPoint.getType() == 0 ? getResources().getDrawable(R.drawable.meet_icon) : getResources().getDrawable(R.drawable.overtake_icon), getActivity(), label, Color.RED, 14);
                                SafeMarker meetMarker = new SafeMarker(vessel.mmsi, meetLatLong, meetBitmap, 0, 0) {
                                    @Override
                                    public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onTap(LatLong tapLatLong, Point thisXY, Point tapXY) {
                                        return true;
                                    }
                                };
                                shipLayers.add(meetMarker);
                                layerManager.getLayers().add(meetMarker);
                            }
                            // Open AIS windows for this vessel are refreshed with its new data.
                            // Windows that are not showing are left alone.
                            Map<Integer, PopupWindow> shipWindows = ((ITripActivity) getActivity()).getShipWindows();
                            if (shipWindows != null && shipWindows.size() > 0) {
                                Iterator<Map.Entry<Integer, PopupWindow>> it = shipWindows.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<Integer, PopupWindow> pair = it.next();
                                    if (pair.getValue().isShowing()) {
                                        if (vessel.mmsi.equals(pair.getKey())) {
                                            ((ITripActivity) getActivity()).refreshAisWindow(vessel);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Aids to navigation get a buoy icon. Virtual aids choose a port icon
                            // for aid type 13 or 24, a starboard icon for 14 or 25, and a generic
                            // icon otherwise, each labelled V-AIS.
                            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.virtual_buoy));
                            if (vessel.virtual_aid) {
                                if (vessel.aid_type == 13 || vessel.aid_type == 24) {
                                    bitmap = MapGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.virtual_buoy_port), getActivity(), "V-AIS");
                                } else if (vessel.aid_type == 14 || vessel.aid_type == 25) {
                                    bitmap = MapGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.virtual_buoy_starboard), getActivity(), "V-AIS");
                                } else {
                                    bitmap = MapGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.virtual_buoy_generic), getActivity(), "V-AIS");
                                }
                            }
                            Marker buoyMarker = new SafeMarker(itemPoint, bitmap, 0, 0, vessel.mmsi);
                            shipLayers.add(buoyMarker);
                            layerManager.getLayers().add(buoyMarker);
                        }
                        // A redraw is requested once for each vessel drawn.
                        layerManager.redrawLayers();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dataViewModel.getAisSeekData().observe(getViewLifecycleOwner(), seekModel -> {
            try {
                // The first initialized report ends buffering: the loading bar hides and the label
                // shows the file name.
                if (seekModel.getInitialized()) {
                    ((ITripActivity) getActivity()).hideLoadingBar();
                    setAisPlayTextView(new File(((ITripActivity) getActivity()).getCurrentAisFileName()).getName());
                }
                // Skipped while the user drags, so the thumb stays where the finger put it.
                if (updateAisSeekBar) {
                    aisSeekBar.setMax(seekModel.getTotalCount());
                    aisSeekBar.setProgress(seekModel.getLineCount());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        return view;
    }

    /**
     * With no saved values this sets latitude 0, longitude 0 and zoom 0, which initializePosition
     * then replaces with the default position.
     */
    private void initializeMapModel() {
        double latitude = preferencesFacade.getDouble(LATITUDE, 0);
        double longitude = preferencesFacade.getDouble(LONGITUDE, 0);
        byte zoomLevel = preferencesFacade.getByte(ZOOM_LEVEL, (byte) 0);

        this.mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(latitude, longitude), zoomLevel));
    }

    /**
     * Removes the ship layers whose MMSI matches. Each layer in shipLayers must implement
     * MmsiInterface, or the cast throws.
     */
    private void removeShipLayersByMmsi(int mmsi) {
        for (Layer layer : shipLayers) {
            if (((MmsiInterface) layer).getMmsi() == mmsi) {
                layerManager.getLayers().remove(layer);
                shipLayers.remove(layer);
            }
        }
    }

    public void setAisBarPlayButton(Drawable imageDrawable) {
        aisPlayImageView.setImageDrawable(imageDrawable);
    }

    public void setAisPlayTextView(String text) {
        aisBuffTextView.setText(text);
    }

    public void updateAisBarVisibility() {
        // GPS mode 6 is the AIS simulator
        if (((ITripActivity) getActivity()).getCurrentGpsMode() == 6) {
            backPaneLayout.setVisibility(View.VISIBLE);
        } else {
            backPaneLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Renders a number, an "m" unit and an optional arrow into a bitmap that becomes the XTK seek
     * bar thumb. The label must parse as an integer, and values above 99 use smaller text.
     * Integer.MIN_VALUE as drawableId means no icon.
     */
    public BitmapDrawable createThumbDrawable(String label, int drawableId) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        TextView view = new TextView(getActivity());
        MapUtils.setBackground(layout, getActivity().getResources().getDrawable(R.drawable.xtk_thumb_background));
        view.setGravity(Gravity.CENTER);
        view.setMaxEms(20);
        if (Integer.parseInt(label) > 99) {
            view.setTextSize(24);
        } else {
            view.setTextSize(36);
        }
        view.setTextColor(Color.DKGRAY);
        view.setText(label);
        layout.addView(view);
        TextView unitView = new TextView(getActivity());
        unitView.setGravity(Gravity.CENTER);
        unitView.setMaxEms(20);
        unitView.setTextSize(16);
        unitView.setTextColor(Color.DKGRAY);
        unitView.setText("m");
        layout.addView(unitView);
        if (drawableId != Integer.MIN_VALUE) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageDrawable(getActivity().getResources().getDrawable(drawableId));
            layout.addView(imageView);
        }
        // The measured sizes are still 0 here, so both specs are 0, which means UNSPECIFIED mode
        // and lets the layout take its natural size before layout() places it.
        layout.measure(View.MeasureSpec.getSize(layout.getMeasuredWidth()), View.MeasureSpec.getSize(layout.getMeasuredHeight()));
        layout.layout(0, 0, layout.getMeasuredWidth(),
                layout.getMeasuredHeight());
        // The drawing cache is copied with createBitmap before caching is switched off, so the
        // returned drawable does not depend on the view's cache.
        layout.setDrawingCacheEnabled(true);
        BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), android.graphics.Bitmap.createBitmap(layout.getDrawingCache()));
        layout.setDrawingCacheEnabled(false);
        return drawable;
    }

    /**
     * Maps the service's XTK value to the bar. The value is clamped to -100..100 and shown as
     * progress 100 - xtk, while the label keeps the full rounded magnitude. Example: -37 gives
     * progress 137 and the left arrow; 250 is clamped to progress 0 and still reads 250. When
     * unbound, or when the service returns Integer.MAX_VALUE, the bar shows progress 100 with
     * label 0.
     */
    private void updateXtkBarThumb() {
        if (mBound && mService.getGoalXtk() != Integer.MAX_VALUE) {
            int xtk = (int) Math.round(mService.getGoalXtk());
            String xtkLabel = Integer.toString(Math.abs((int) Math.round(mService.getGoalXtk())));
            if (Math.abs(xtk) > 100) {
                if (xtk < 0) xtk = -100;
                else xtk = 100;
            }
            xtkBar.setProgress(100 - xtk);
            if (xtk < 0) {
                xtkBar.setThumb(createThumbDrawable(xtkLabel, R.drawable.xtkleft));
            } else if (xtk > 0) {
                xtkBar.setThumb(createThumbDrawable(xtkLabel, R.drawable.xtkright));
            } else {
                xtkBar.setThumb(createThumbDrawable(xtkLabel, Integer.MIN_VALUE));
            }
        } else {
            xtkBar.setProgress(100);
            xtkBar.setThumb(createThumbDrawable(Integer.toString(0), Integer.MIN_VALUE));
        }
    }

    public void updateXtkBarVisibility() {
        if (((ITripActivity) getActivity()).isXtkBarVisible()) {
            xtkBar.setVisibility(View.VISIBLE);
        } else {
            xtkBar.setVisibility(View.GONE);
        }
    }

    /**
     * Every switch first removes all tool and route-drawing layers, hides the sheet, and clears
     * the tints and short info. It then selects the tool. Passing the active tool turns tools off:
     * LENGTH while LENGTH is active gives NO_MAP_TOOL, while LENGTH when ROUTE is active gives
     * LENGTH. Needs sheetBehavior from onViewCreated.
     */
    private void toggleMapTools(int mapTool) {
        clearToolItems();
        clearRouteItems();
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        wptMeasuring = false;
        lengthToolView.getDrawable().setColorFilter(null);
        routeToolView.getDrawable().setColorFilter(null);
        shortInfoView.setText("");
        shortInfoView.setVisibility(View.GONE);
        if (currentMapTool == mapTool) {
            currentMapTool = NO_MAP_TOOL;
        } else {
            currentMapTool = mapTool;
        }
        switch (currentMapTool) {
            case LENGTH_MAP_TOOL:
                initLengthTool();
                break;
            case ROUTE_MAP_TOOL:
                initRouteTool();
                break;
            default:
                break;
        }

    }


    /**
     * Takes every tool layer off the map and empties the list.
     */
    private void clearToolItems() {
        for (Layer layer : toolsItems) {
            layerManager.getLayers().remove(layer);
        }
        toolsItems.clear();
    }

    private void clearRouteItems() {
        for (Layer layer : routeItems) {
            layerManager.getLayers().remove(layer);
        }
        routeItems.clear();
    }

    /**
     * Starts the waypoint distance tool at a route point. It records the route and start ids,
     * drops a waypoint marker, and starts a thick dashed line at the point. The short info shows
     * "start -->" until the end point is tapped.
     */
    private void initLengthWptTool(Integer routeId, Integer iniWpt, String pointName, LatLong iniLatLong) {
        lengthWptArr[0] = routeId;
        lengthWptArr[1] = iniWpt;
        wptMeasuring = true;
        int waypointDrawableId;
        if (((ITripActivity) getActivity()).getNightMode() != 2) {
            waypointDrawableId = R.drawable.waypoint_black;
        } else {
            waypointDrawableId = R.drawable.waypoint_white;
        }
        Marker initDotItem = new SafeMarker(iniLatLong, AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(waypointDrawableId)), 0, 0);
        toolsItems.add(initDotItem);
        layerManager.getLayers().add(initDotItem);

        // Density is truncated to an int, so at density 2.75 the width is 2 * 5 = 10 pixels.
        int strokeWidth = (int) getResources().getDisplayMetrics().density;
        Paint paintStroke = MapUtils.createPaint(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary), strokeWidth * 5, Style.STROKE);

        paintStroke.setDashPathEffect(new float[]{10, 10});
        lengthToolWay = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(lengthToolWay);
        mapView.getLayerManager().getLayers().add(lengthToolWay);

        lengthToolWay.getLatLongs().addAll(Arrays.asList(iniLatLong));
        shortInfoView.setVisibility(View.VISIBLE);
        shortInfoView.setText(pointName + " --> ");
    }

    /**
     * Finishes the measurement only for a point on the same route; taps on points of other routes
     * leave the tool waiting. The distance comes from the service, and the dashed line is extended
     * along the stored route points between the two ids.
     */
    private void endLengthWptTool(Integer routeId, Integer endWpt, String pointName, LatLong endLatLong) {
        if (lengthWptArr[0].equals(routeId)) {
            lengthWptArr[2] = endWpt;
            if (mBound) {
                double distance = mService.calcRouteSegmentDistance(lengthWptArr[0], lengthWptArr[1], lengthWptArr[2]);
                int waypointDrawableId;
                if (((ITripActivity) requireActivity()).getNightMode() != 2) {
                    waypointDrawableId = R.drawable.waypoint_black;
                } else {
                    waypointDrawableId = R.drawable.waypoint_white;
                }
                Marker endDotItem = new SafeMarker(endLatLong, AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(waypointDrawableId)), 0, 0);
                toolsItems.add(endDotItem);
                layerManager.getLayers().add(endDotItem);
                // use a cursor to access the route points
                Cursor cursor;
                // Rows are read in ascending order when the start id is lower and in descending
                // order otherwise. Either way the walk meets the start first, and the line grows
                // away from it.
                if (lengthWptArr[1] < lengthWptArr[2]) {
                    cursor = getActivity().getContentResolver().query(IbcProvider.ROUTEPOINT_URI, new String[]{"_id", "name", "latitude", "longitude", "route_id"}, "route_id = ?", new String[]{routeId.toString()}, "_id");
                } else {
                    cursor = getActivity().getContentResolver().query(IbcProvider.ROUTEPOINT_URI, new String[]{"_id", "name", "latitude", "longitude", "route_id"}, "route_id = ?", new String[]{routeId.toString()}, "_id DESC");
                }

                // move the cursor to the first row
                if (cursor != null) {
                    cursor.moveToFirst();
                    boolean drawing = false;
                    // iterate over all rows of the cursor
                    while (!cursor.isAfterLast()) {
                        Integer currId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                        double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                        // Adding comes before the toggle, so points after the start are added up
                        // to and including the end. Example with ids 10 to 14, start 11 and end
                        // 13: 10 is skipped, 11 turns drawing on without being added again, 12 and
                        // 13 are added, 13 turns drawing off, and 14 is skipped.
                        if (drawing) {
                            lengthToolWay.getLatLongs().add(new LatLong(latitude, longitude));
                        }
                        if (currId.equals(lengthWptArr[1]) || currId.equals(lengthWptArr[2])) {
                            drawing = !drawing;
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                // Appends the end name and the distance formatted in two units.
                shortInfoView.setText(shortInfoView.getText().toString() + pointName + " = " + FormatUtils.formatDistance(distance, "KM") + " | " + FormatUtils.formatDistance(distance, "KN"));
                // Clearing the flag lets the next touch on the map end the tool in
                // handleMovements.
                wptMeasuring = false;
            }
        }

    }

    /**
     * Sets up the free measuring tool at the current map centre. It adds a line holding two copies
     * of the centre, a dashed circle of radius 0, a crosshair at the start and a dot at the moving
     * end. handleMovements then replaces the second point with each new centre.
     */
    void initLengthTool() {
        shortInfoView.setVisibility(View.VISIBLE);
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), ((ITripActivity) requireActivity()).getNightMode() != 2 ? android.R.color.holo_blue_dark : android.R.color.holo_blue_bright), PorterDuff.Mode.SRC_IN);
        lengthToolView.getDrawable().setColorFilter(colorFilter);
        shortInfoView.setText("0.0m");

        int strokeWidth = (int) getResources().getDisplayMetrics().density;
        Paint paintStroke = MapUtils.createPaint(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary), strokeWidth, Style.STROKE);
        Paint circleStroke = MapUtils.createPaint(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary), strokeWidth, Style.STROKE);

        circleStroke.setDashPathEffect(new float[]{10, 10});

        lengthToolWay = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(lengthToolWay);
        layerManager.getLayers().add(lengthToolWay);

        lengthToolWay.getLatLongs().addAll(Arrays.asList(mapView.getModel().mapViewPosition.getCenter(), mapView.getModel().mapViewPosition.getCenter()));

        lengthToolCircle = new Circle(mapView.getModel().mapViewPosition.getCenter(), 0, null, circleStroke);
        toolsItems.add(lengthToolCircle);
        layerManager.getLayers().add(lengthToolCircle);

        int iniDrawable;
        if (((ITripActivity) getActivity()).getNightMode() != 2) {
            iniDrawable = R.drawable.crosshair;
        } else {
            iniDrawable = R.drawable.crosshair_inv;
        }
        Marker initDotItem = new SafeMarker(mapView.getModel().mapViewPosition.getCenter(), AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(iniDrawable)), 0, 0);
        toolsItems.add(initDotItem);
        layerManager.getLayers().add(initDotItem);

        int endDrawable;
        if (((ITripActivity) getActivity()).getNightMode() != 2) {
            endDrawable = R.drawable.dot;
        } else {
            endDrawable = R.drawable.dotwhite;
        }
        lengthToolEndMarker = new SafeMarker(mapView.getModel().mapViewPosition.getCenter(), AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(endDrawable)), 0, 0);
        toolsItems.add(lengthToolEndMarker);
        layerManager.getLayers().add(lengthToolEndMarker);
    }

    /**
     * Starts drawing a new route with an empty in-memory route, a disabled save button and an
     * expanded sheet for point names. The solid red line holds the points already added, and the
     * dashed line follows from the last point to the centre; both lines start at the centre.
     */
    void initRouteTool() {
        routesViewModel.setMemRoute(new RouteModel());
        saveRouteButton.setEnabled(false);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), ((ITripActivity) requireActivity()).getNightMode() != 2 ? android.R.color.holo_blue_dark : android.R.color.holo_blue_bright), PorterDuff.Mode.SRC_IN);
        routeToolView.getDrawable().setColorFilter(colorFilter);
        shortInfoView.setText("0.0m");
        Paint paintStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.RED), 3, Style.STROKE);

        paintStroke.setDashPathEffect(new float[]{10, 10});
        Paint routeStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.RED), 3, Style.STROKE);
        routeWay = new Polyline(routeStroke, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(routeWay);
        layerManager.getLayers().add(routeWay);
        routeToolWay = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(routeToolWay);
        layerManager.getLayers().add(routeToolWay);
        routeToolWay.getLatLongs().addAll(Arrays.asList(mapView.getModel().mapViewPosition.getCenter(), mapView.getModel().mapViewPosition.getCenter()));
    }

    /**
     * Sets up the route drawing sheet and the route, track and POI observers, then asks the view
     * models to load their data so the observers draw it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // binds the bottom sheet
        bottomSheet = (FrameLayout) view.findViewById(R.id.bottom_sheet);
        routePointView = (EditText) bottomSheet.findViewById(R.id.routePointView);
        routeNameView = (EditText) bottomSheet.findViewById(R.id.routeNameView);
        addPointButton = (Button) bottomSheet.findViewById(R.id.addPointButton);
        saveRouteButton = (Button) bottomSheet.findViewById(R.id.saveRouteButton);

        // BottomSheet callback actions
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);

        // changing the state of the bottom sheet
        sheetBehavior.setHideable(true);
        // Stays hidden until a route tool starts. Being hideable is what allows the hidden state.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // on first time display view will be min height
        sheetBehavior.setPeekHeight(350);

        // setting callback for changes in bottom sheet
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            // Each expansion fills in a default route name and the next point name from the view
            // model, replacing whatever was typed.
            @Override
            public void onStateChanged(View bottomSheet, int newState) {

                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        routeNameView.setText(routesViewModel.generateDefaultRouteName());
                        routePointView.setText(routesViewModel.generateNextRoutePointName());
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        // When a point name is given, adds the map centre as the next point, numbered size + 1.
        // Posting the route back triggers the observer that redraws the dots and line. Save
        // becomes usable from the second point on.
        addPointButton.setOnClickListener(v -> {
            RouteModel route = routesViewModel.getMemRoute().getValue();
            if (Validation.hasText(routePointView)) {
                UIHelper.hideKeyboardFrom(requireContext(), v);
                LatLong mapCenter = mapView.getModel().mapViewPosition.getCenter();
                route.addPoint(new RoutePoint(route.size() + 1, mapCenter.getLatitude(), mapCenter.getLongitude(), routePointView.getText().toString()));
                routesViewModel.setMemRoute(route);
                routePointView.setText(routesViewModel.generateNextRoutePointName());
                if (route.size() > 1) {
                    saveRouteButton.setEnabled(true);
                    saveRouteButton.setTextColor(requireContext().getResources().getColor(R.color.colorSecondary));
                } else {
                    saveRouteButton.setTextColor(requireContext().getResources().getColor(R.color.colorDisabled));
                }
            }
        });
        // Needs a name and at least two points. The tool is ended and the in-memory route reset
        // before the finished route is handed to the view model, so the observer then redraws an
        // empty route.
        saveRouteButton.setOnClickListener(v -> {
            RouteModel route = routesViewModel.getMemRoute().getValue();
            if (Validation.hasText(routeNameView) && route.size() > 1) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                UIHelper.hideKeyboardFrom(requireContext(), v);
                route.setName(routeNameView.getText().toString());
                // Passing NO_MAP_TOOL always ends with no tool, whatever was active before.
                toggleMapTools(NO_MAP_TOOL);
                routesViewModel.setMemRoute(new RouteModel());
                routesViewModel.processDrawedRoute(route);
            }
        });

        // A non-empty route turns the route tool on, including when the route has survived in the
        // view model while the view was rebuilt. Every change redraws the dots and line.
        routesViewModel.getMemRoute().observe(getViewLifecycleOwner(), route -> {
            if (route.size() > 0) {
                currentMapTool = ROUTE_MAP_TOOL;
                PorterDuffColorFilter colorFilter1 = new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), ((ITripActivity) requireActivity()).getNightMode() != 2 ? android.R.color.holo_blue_dark : android.R.color.holo_blue_bright), PorterDuff.Mode.SRC_IN);
                routeToolView.getDrawable().setColorFilter(colorFilter1);
            }
            redrawToolRoute(route);
        });
        // A non-empty list is drawn once and then replaced with an empty list, so the same routes
        // are not drawn again when the LiveData value is delivered again.
        routesViewModel.getShowRoutes().observe(getViewLifecycleOwner(), routes -> {
            if (routes != null) {
                if (routes.size() > 0) {
                    for (RouteModel route : routes) {
                        showRoute(route);
                    }
                    // A new focus marker is added above the routes each time routes are shown. It
                    // gets a position from the next location update while routing.
                    showFocusMarker();
                    routesViewModel.setShowRoutes(new ArrayList<RouteModel>());
                }
            }
        });

        // Same one-shot pattern as routes: draw, then reset to an empty list.
        tracksViewModel.getShowTracks().observe(getViewLifecycleOwner(), tracks -> {
            if (tracks != null) {
                if (!tracks.isEmpty()) {
                    for (TrackModel track : tracks) {
                        showTrack(track);
                    }
                    tracksViewModel.setShowTracks(new ArrayList<TrackModel>());
                }
            }
        });

        // Created here because the POI observers below use it.
        markerArray = new ArrayList<SafeMarker>();
        // A new list empties markerArray before drawing. Markers already on the map stay there,
        // because only the list is cleared.
        poisViewModel.getShowPois().observe(getViewLifecycleOwner(), pois -> {
            if (pois != null) {
                if (!pois.isEmpty()) {
                    markerArray.clear();
                    for (PoiModel poi : pois) {
                        showPoi(poi);
                    }
                    poisViewModel.setShowPois(new ArrayList<PoiModel>());
                }
            }
        });
        // A single edited POI replaces its old marker, which is found by id. The value is then
        // reset to null so it is handled only once.
        poisViewModel.getShowPoi().observe(getViewLifecycleOwner(), poi -> {
            if (poi != null) {
                deletePoiMarker(poi.getId());
                showPoi(poi);
                poisViewModel.setShowPoi(null);
            }
        });

        // Loading starts after all observers are attached, so the observers receive the results.
        routesViewModel.loadRoutes();
        tracksViewModel.loadTracks();
        poisViewModel.loadPois();

    }

    /**
     * Draws one route as a selectable line with a marker on each point. The route the view model
     * names as the routing route uses orange and the active waypoint icon; the others use
     * translucent magenta. A long press on the line collects routes for the navigation spinner.
     * Point markers start or finish the waypoint distance tool, or show a name bubble.
     */
    private void showRoute(final RouteModel route) {
        routePolylineArray = new ArrayList<Polyline>();
        routeMarkerArray = new ArrayList<SafeMarker>();
        boolean routing = false;
        if (route.getId().equals(routesViewModel.getRoutingRoute().getValue())) {
            routing = true;
        }
        Paint recordOutlineFill = AndroidGraphicFactory.INSTANCE.createPaint();
        recordOutlineFill.setColor(Color.parseColor("#80FF00FF"));
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.waypoint));

        if (routing) {
            recordOutlineFill.setColor(Color.parseColor("#FF8000"));
            bitmap = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.waypoint_act));
        }

        float density = getResources().getDisplayMetrics().density;
        // Density is truncated before scaling, so at density 2.75 the width is 8.
        recordOutlineFill.setStrokeWidth(4 * (int) density);
        recordOutlineFill.setStyle(Style.STROKE);

        // 30f is the selection tolerance handed to SelectablePolyline.
        SelectablePolyline routeLine = new SelectablePolyline(recordOutlineFill, AndroidGraphicFactory.INSTANCE, 30f, mapView.getMapViewProjection()) {
            @Override
            protected boolean onSelect(LatLong selectedPoint, Point selectedPixels) {
                return false;
            }

            // Returns false so other route lines under the same press can add themselves too. The
            // first line adds the placeholder and opens the spinner 100 ms later, which gives the
            // others time to join selectedRoutes. Each entry carries the id, name, set name, and
            // first and last point names.
            @Override
            protected boolean onLongSelect(LatLong selectedPoint, Point selectedPixels) {
                if (selectedRoutes.size() == 0) {
                    selectedRoutes.add(new RouteItem(0, "Navegar Ruta"));
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.postDelayed(() -> {
                        SelectedRoutesAdapter routesAdapter = new SelectedRoutesAdapter(requireActivity(), android.R.layout.simple_spinner_item, selectedRoutes);
                        routesSpinner.setAdapter(routesAdapter);
                        routesSpinner.performClick();
                    }, 100);
                }
                // Reads the first and last points, so the route must have at least one point or
                // get(0) throws.
                selectedRoutes.add(new RouteItem(route.getId(), route.getName(), route.getSetName(), route.getRoutePoints().get(0).getName(), route.getRoutePoints().get(route.size() - 1).getName()));
                return false;
            }
        };
        for (RoutePoint point : route.getRoutePoints()) {
            final Integer routePointId = point.getId();
            final Integer routePointRouteId = route.getId();
            final String pointName = point.getName();
            final LatLong latLong = new LatLong(point.getLatitude(), point.getLongitude());
            routeLine.getLatLongs().add(latLong);
            SafeMarker marker = new SafeMarker(latLong, bitmap, 0, 0) {
                // Starts the waypoint tool at this point unless it is already running. The press
                // is consumed only when it falls on this marker.
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
                    if (contains(thisXY, tapXY, mapView)) {
                        if (currentMapTool != MapFragment.WPT_LENGTH_MAP_TOOL) {
                            toggleMapTools(MapFragment.WPT_LENGTH_MAP_TOOL);
                            initLengthWptTool(routePointRouteId, routePointId, pointName, latLong);
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onTap(LatLong tapLatLong, Point thisXY, Point tapXY) {
                    if (contains(thisXY, tapXY, mapView)) {
                        // While the waypoint tool runs, a tap finishes the measurement. Otherwise
                        // a bubble with the point name appears for three seconds. When the service
                        // is routing and a routing point has the same name, its ete is added,
                        // formatted as hours, minutes and seconds.
                        if (currentMapTool == MapFragment.WPT_LENGTH_MAP_TOOL) {
                            endLengthWptTool(routePointRouteId, routePointId, pointName, latLong);
                            return true;
                        } else {
                            TextView bubbleView = new TextView(getActivity());
                            MapUtils.setBackground(bubbleView, getActivity().getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
                            bubbleView.setGravity(Gravity.CENTER);
                            bubbleView.setMaxEms(20);
                            bubbleView.setTextSize(15);
                            bubbleView.setTextColor(Color.BLACK);
                            String label = pointName;

                            if (mBound && mService.isRouting()) {
                                ArrayList<RoutingPoint> routingList = mService.getRoutingList();
                                Iterator<RoutingPoint> rouIter = routingList.iterator();
                                while (rouIter.hasNext()) {
                                    RoutingPoint rPoint = rouIter.next();
                                    if (rPoint.name.equals(pointName)) {
                                        label = label + "\n" + getActivity().getResources().getString(R.string.info_ete_abr) + " " + FormatUtils.secondsToHMS(rPoint.ete);

                                    }
                                }

                            }

                            bubbleView.setText(label);
                            if (((ITripActivity) getActivity()).isNorthFixed()) {
                                mService.getBearing();
                            }
                            bubble = MapUtils.viewToBitmap(getActivity(), bubbleView);
                            bubble.incrementRefCount();
                            // An offset of minus half the height lifts the bubble so that its
                            // lower edge sits on the tap point.
                            final SafeMarker safeMarker = new SafeMarker(tapLatLong, bubble, 0, -bubble.getHeight() / 2);
                            layerManager.getLayers().add(safeMarker);
                            // Removed after 3000 ms. The Handler uses the main looper, because tap
                            // callbacks run on the main thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    layerManager.getLayers().remove(safeMarker);
                                }
                            }, 3000);
                            return true;
                        }
                    } else {
                        return false;
                    }
                }

            };
            routeMarkerArray.add(marker);
        }
        routePolylineArray.add(routeLine);
        // When called on the main thread, as from the observers, the block runs at once and adds
        // the markers under the line.
        runOnUiThreadIfFragmentAdded(() -> {
            // draw the route on the UI thread
            for (SafeMarker marker : routeMarkerArray) {
                layerManager.getLayers().add(marker);
            }
            for (Polyline line : routePolylineArray) {
                layerManager.getLayers().add(line);
            }
        });
    }

    /**
     * Rebuilds the dots and the solid line of the route being drawn on the UI thread. Creates the
     * two lines if the tool was never set up.
     */
    private void redrawToolRoute(RouteModel route) {
        // Rebuilds the drawn route on the main thread. The interrupt check lets a cancelled caller
        // skip the work.
        runOnUiThreadIfFragmentAdded(() -> {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            try {
                // Old dots are removed first, so each call leaves one dot per route point.
                clearRouteItems();
                List<LatLong> coords = new ArrayList<>();
                for (RoutePoint point : route.getRoutePoints()) {
                    coords.add(new LatLong(point.getLatitude(), point.getLongitude()));
                    Marker dotItem = new Marker(new LatLong(point.getLatitude(), point.getLongitude()), AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.meetpoint)), 0, 0);
                    routeItems.add(dotItem);
                    // Each nested post is queued behind the running block, so the dots, any new
                    // lines and the point lists reach the map after this block returns.
                    runOnUiThreadIfFragmentAdded(() -> layerManager.getLayers().add(dotItem));
                }
                // The lines can be missing when a stored route is observed before initRouteTool
                // has run. They are created here and owned by toolsItems.
                if (routeWay == null) {
                    Paint routeStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.RED), 3, Style.STROKE);
                    routeWay = new Polyline(routeStroke, AndroidGraphicFactory.INSTANCE);
                    toolsItems.add(routeWay);
                    runOnUiThreadIfFragmentAdded(() -> layerManager.getLayers().add(routeWay));
                }
                if (routeToolWay == null) {
                    Paint paintStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.RED), 3, Style.STROKE);
                    paintStroke.setDashPathEffect(new float[]{10, 10});
                    routeToolWay = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
                    toolsItems.add(routeToolWay);
                    runOnUiThreadIfFragmentAdded(() -> layerManager.getLayers().add(routeToolWay));
                }
                // The dashed line is emptied and the solid line refilled with all points.
                // handleMovements rebuilds the dashed line from the last point on the next touch.
                runOnUiThreadIfFragmentAdded(() -> {
                    routeToolWay.getLatLongs().clear();
                    routeWay.getLatLongs().clear();
                    routeWay.addPoints(coords);
                });
                System.out.println("DOTS SIZE: " + routeItems.size() + " | " + routeWay.getLatLongs().size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs after MapView has handled each touch. DOWN ends a finished waypoint measurement,
     * anchors the route rubber band at the last route point, and records zoom and centre. MOVE
     * turns snapping off when the centre changed and drags the end of the length or route tool to
     * the new centre. UP reopens the route sheet.
     */
    private void handleMovements(final MotionEvent motionEvent) {

        try {
            RouteModel route = routesViewModel.getMemRoute().getValue();
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Touching the map after the waypoint measurement is complete removes its layers
                // and leaves tool mode.
                if (currentMapTool == MapFragment.WPT_LENGTH_MAP_TOOL && !wptMeasuring) {
                    shortInfoView.setVisibility(View.GONE);
                    clearToolItems();
                    currentMapTool = MapFragment.NO_MAP_TOOL;
                }
                if (currentMapTool == MapFragment.ROUTE_MAP_TOOL) {
                    if (route.size() > 0) {
                        routeToolWay.getLatLongs().clear();
                        RoutePoint lastPoint = route.getRoutePoints().get(route.size() - 1);
                        LatLong lastLatLong = new LatLong(lastPoint.getLatitude(), lastPoint.getLongitude());
                        // Two copies of the last point: the first stays fixed, and every move
                        // replaces the second.
                        routeToolWay.getLatLongs().addAll(Arrays.asList(lastLatLong, lastLatLong));
                    }
                }
                // The zoom is stored as an Integer by way of its text form.
                lastZoomLevel = Integer.parseInt(Byte.toString(mapView.getModel().mapViewPosition.getZoomLevel()));
                lastMapCenter = mapView.getModel().mapViewPosition.getCenter();
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // Panning changes the centre between events and a tap does not, so only panning
                // turns snapping off.
                if (!mapView.getModel().mapViewPosition.getCenter().equals(lastMapCenter)) {
                    disableSnapToLocation(true);
                }
                if (currentMapTool == MapFragment.LENGTH_MAP_TOOL) {
                    // Replaces the end point with the new centre. Example: start at a point and
                    // pan until the centre is 1000 m due east; the circle radius becomes 1000, and
                    // the text shows the distance in the preferred unit and a bearing of about 90
                    // degrees.
                    lengthToolWay.getLatLongs().remove(lengthToolWay.getLatLongs().size() - 1);
                    lengthToolWay.getLatLongs().add(mapView.getModel().mapViewPosition.getCenter());
                    lengthToolEndMarker.setLatLong(mapView.getModel().mapViewPosition.getCenter());
                    LatLong iniLatLong = lengthToolWay.getLatLongs().get(0);
                    LatLong endLatLong = lengthToolWay.getLatLongs().get(lengthToolWay.getLatLongs().size() - 1);
                    double dist = MapUtils.distanceBetween(iniLatLong.latitude, iniLatLong.longitude, endLatLong.latitude, endLatLong.longitude);
                    lengthToolCircle.setRadius(new Float(dist));
                    String measureUnit = defPreferencesFacade.getString("measureUnit", getResources().getString(R.string.pref_measure_unit_default));
                    String distStr = FormatUtils.formatDistance(dist, measureUnit);
                    String bearingStr = FormatUtils.formatBearing(MapUtils.bearingBetween(iniLatLong.latitude, iniLatLong.longitude, endLatLong.latitude, endLatLong.longitude));
                    shortInfoView.setText(distStr + " | " + bearingStr);
                }

                if (currentMapTool == MapFragment.ROUTE_MAP_TOOL && route.size() > 0) {
                    routeToolWay.getLatLongs().remove(routeToolWay.getLatLongs().size() - 1);
                    routeToolWay.getLatLongs().add(mapView.getModel().mapViewPosition.getCenter());
                }
                lastMapCenter = mapView.getModel().mapViewPosition.getCenter();
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (currentMapTool == MapFragment.ROUTE_MAP_TOOL) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends each live track update. Points of other vessels go to the tracked line with the same
     * MMSI, when the service still lists that MMSI and the line is on the map. Own points go to
     * recordLine. onPause removes this observer, and showTrackedLines registers it again after
     * loading stored points.
     */
    private void observeTracking() {
        dataViewModel.getTrackedUpdate().observe(getViewLifecycleOwner(), tracked -> {
            try {
                if (!tracked.getSelf()) {
                    if (!tracked.getLatitude().equals(91.0) && !tracked.getLongitude().equals(181.0)) {
                        if (mBound) {
                            Integer mmsi;
                            for (Map.Entry<Integer, Integer> trackedEntry : mService.getTrackedMmsi().entrySet()) {
                                mmsi = trackedEntry.getKey();
                                if (tracked.getMmsi().equals(mmsi)) {
                                    synchronized (trackedLines) {
                                        for (IdentifiedPolyline line : trackedLines) {
                                            if (line.getId().equals(tracked.getMmsi())) {
                                                if (layerManager.getLayers().indexOf(line) != -1) {
                                                    line.getLatLongs().add(new LatLong(tracked.getLatitude(), tracked.getLongitude()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (recordLine != null) {
                        recordLine.getLatLongs().add(new LatLong(tracked.getLatitude(), tracked.getLongitude()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Base layers 0 and 1 ask for a purge of the download cache. The observer in createTileCaches
     * carries out the purge and resets the request.
     */
    public void onNightModeChanged() {
        if (currentBaseLayer == 0 || currentBaseLayer == 1) {
            iTripViewModel.setPurgeCacheLiveData(true);
        }
    }

    /**
     * Restores what onPause stopped: the download observer and the track loading. It also re-reads
     * display preferences that may have changed, restores snapping and resumes the download layer.
     */
    @Override
    public void onResume() {
        super.onResume();
        dataViewModel.getDownloadState().observe(getViewLifecycleOwner(), state -> {
            // When one download finishes, the state becomes DOWNLOADING if any other server map
            // file is still downloading, and COMPLETED_ALL otherwise. COMPLETED_ALL is reset to
            // NOT_INIT, and the activity is asked to refresh the map.
            if (state == DataViewModel.DownloadState.COMPLETED_ONE) {
                boolean downloadingOthers = false;
                for (ServerMapfile mapFile : dataViewModel.getMapFilesData().getValue().getServerMapfiles()) {
                    if (mapFile.isDownloading()) {
                        downloadingOthers = true;
                    }
                }
                dataViewModel.setDownloadedState(downloadingOthers ? DataViewModel.DownloadState.DOWNLOADING : DataViewModel.DownloadState.COMPLETED_ALL);
            } else if (state == DataViewModel.DownloadState.COMPLETED_ALL) {
                dataViewModel.setDownloadedState(DataViewModel.DownloadState.NOT_INIT);
                ((ITripActivity) requireActivity()).onMapFragmentRefresh();
            }
        });
        cleanInfoBoxes();
        showTrackedLines();

        // A new tile size invalidates the stored tiles, so the offline cache is purged directly
        // and the download cache through the view model before the new size is applied.
        int changedTileSize = Integer.parseInt(defPreferencesFacade.getString("tileSize", getString(R.string.pref_tilesize_default)));
        if (currentTileSize != changedTileSize) {
            tileCaches.get(0).purge();
            iTripViewModel.setPurgeCacheLiveData(true);
            currentTileSize = changedTileSize;
            setMapTileSize();
        }

        // Read here, so snapToMe and onUpdateLocation rely on onResume having run. In "heading"
        // mode the heading is used when the service reports one.
        currentRotationMode = defPreferencesFacade.getString("rotationMode", getString(R.string.pref_rotation_default));

        Boolean changedHwAcceleration = defPreferencesFacade.getBoolean("hwAccelerated", false);
        if (!currentHwAcceleration.equals(changedHwAcceleration)) {
            currentHwAcceleration = changedHwAcceleration;
            setGraphicAccelerationType();
        }
        // Re-applies the icon tint and the centring after the fragment returns.
        if (isSnapToLocationEnabled()) {
            enableSnapToLocation(true);
        }
        if (currentBaseLayer != 0) {
            if (downloadLayer != null) {
                downloadLayer.onResume();
            }
        }

    }

    /**
     * Stops observers and track loading so onResume can start them again without duplicates. It
     * then saves the centre and zoom for initializeMapModel.
     */
    @Override
    public void onPause() {
        super.onPause();
        dataViewModel.getTrackedUpdate().removeObservers(getViewLifecycleOwner());
        dataViewModel.getDownloadState().removeObservers(getViewLifecycleOwner());

        if (selfTrackFutureTask != null) {
            selfTrackFutureTask.cancel(true);
        }
        if (othersTracksFutureTask != null) {
            othersTracksFutureTask.cancel(true);
        }

        MapViewPosition mapViewPosition = mapView.getModel().mapViewPosition;
        preferencesFacade.putDouble(LATITUDE, mapViewPosition.getCenter().latitude);
        preferencesFacade.putDouble(LONGITUDE, mapViewPosition.getCenter().longitude);
        preferencesFacade.putByte(ZOOM_LEVEL, mapViewPosition.getZoomLevel());
        preferencesFacade.save();

        if (currentBaseLayer != 0) {
            if (downloadLayer != null) {
                downloadLayer.onPause();
            }
        }

    }

    /**
     * An overdraw factor of 1.0 sizes the frame buffer to the view. When fixes do not rotate the
     * map, any earlier rotation is reset to 0 around the view centre.
     */
    private void setMapTileSize() {
        mapView.getModel().frameBufferModel.setOverdrawFactor(1.0);
        if (!((ITripActivity) getActivity()).isNorthFixed()) {
            mapView.rotate(new Rotation(0, (float) (mapView.getWidth() * 0.5), (float) (mapView.getHeight() * 0.5)));

        }
        mapView.getModel().displayModel.setFixedTileSize(currentTileSize);
    }

    /**
     * Uses a software layer when the preference is off. When it is on, no layer type is forced and
     * the window default applies.
     */
    private void setGraphicAccelerationType() {
        if (!currentHwAcceleration) {
            mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            mapView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * Applies one location update to the own-ship overlays in turn: marker, outline, look-ahead
     * outlines, vectors, range rings, routing goal and line. It then handles snapping and map
     * rotation, requests one redraw and updates the XTK bar. Updates without a position change
     * nothing. Any exception, including one from overlays not yet created by addOverlayLayers, is
     * printed and skips the rest of the update.
     */
    private void onUpdateLocation(LocationModel location) {
        try {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            float bearing = location.getBearing();
            int heading = location.getHeading();
            float estCogRot = location.getEstCogRot();
            float estHdgRot = location.getEstHdgRot();
            // Without an estHdgRot value, the look-ahead outlines turn at the estCogRot rate.
            estHdgRot = (estHdgRot != -99999) ? estHdgRot : estCogRot;
            float avgbng = location.getAvgbng();
            double speed = location.getSpeed();
            double[] dims = location.getDimensions();
            // A heading of 511 means no heading available
            Double bowCourse = ((heading != 511) ? Double.parseDouble(Integer.toString(heading)) : bearing);
            if (latitude != 91 && longitude != 181) {
                LatLong latLong = new LatLong(latitude, longitude);
                selfMarker.setLatLong(latLong);
                // The marker turns with the course, while the outline below uses the heading when
                // one is available.
                selfMarker.setRotation(bearing);
                int selfMarkerDrawable;
                if (((ITripActivity) getActivity()).getNightMode() != 2) {
                    selfMarkerDrawable = R.drawable.gps_pointer;
                } else {
                    selfMarkerDrawable = R.drawable.gps_pointer_white;
                }
                selfMarker.setBitmap(AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(selfMarkerDrawable)));
                selfMarker.requestRedraw();
                // The dimension order here is bow, port, starboard, stern. Preferences are used
                // when the dimension_type preference is true, which is its default, or when the
                // update carries no dimensions. The default values are 35, 5, 5 and 15.
                if (defPreferencesFacade.getBoolean("dimension_type", true) || (dims == null || dims.length == 0)) {
                    dims = new double[]{Double.parseDouble(defPreferencesFacade.getString("dimension_toBow", "35")), Double.parseDouble(defPreferencesFacade.getString("dimension_toPort", "5")), Double.parseDouble(defPreferencesFacade.getString("dimension_toStarboard", "5")), Double.parseDouble(defPreferencesFacade.getString("dimension_toStern", "15"))};
                }

                selfShape.getLatLongs().clear();
                // In night mode value 2, the stroke and fill colours are replaced by their
                // complements.
                int shipColor = defPreferencesFacade.getInt("dimension_shipColor", Color.parseColor("#0000FF"));
                int shipFillColor = MapUtils.adjustAlpha(shipColor, 0.7f);
                if (((ITripActivity) getActivity()).getNightMode() == 2) {
                    shipColor = MyColorUtils.getComplimentColor(shipColor);
                    shipFillColor = MyColorUtils.getComplimentColor(shipFillColor);
                }
                Paint paintFill = MapUtils.createPaint(shipFillColor, 2, Style.FILL);
                Paint paintStroke = MapUtils.createPaint(shipColor, 2, Style.STROKE);
                selfShape.setPaintStroke(paintStroke);
                selfShape.setPaintFill(paintFill);
                // getBoatVertices takes bow, starboard, stern and port, hence the index order 0,
                // 2, 3, 1.
                List<LatLong> coordList = MapUtils.getBoatVertices(latLong, bowCourse, dims[0], dims[2], dims[3], dims[1]);
                Iterator<LatLong> coordIter = coordList.iterator();
                while (coordIter.hasNext()) {
                    LatLong coord = coordIter.next();
                    selfShape.getLatLongs().add(coord);
                }

                int proyColor = Color.parseColor(((ITripActivity) getActivity()).getNightMode() != 2 ? "#333333" : "#CCCCCC");
                int proyFillColor = MapUtils.adjustAlpha(proyColor, 0.7f);
                Paint proyFill = MapUtils.createPaint(proyFillColor, 2, Style.FILL);
                Paint proyStroke = MapUtils.createPaint(proyColor, 2, Style.STROKE);
                // Old look-ahead outlines are removed on every update, even when the feature is
                // off.
                dropShapeLayers();
                if (((ITripActivity) getActivity()).isProyVisible()) {
                    double proyFactor = defPreferencesFacade.getInt("proyected_factor", 60);
                    int proyQuantity = defPreferencesFacade.getInt("proyected_quantity", 2);
                    LatLong proyPoint = latLong;
                    double currCog = avgbng;
                    double currHdg = avgbng;

                    if (heading != 511) {
                        currHdg = heading;
                    }
                    // Each step turns the course by estCogRot * proyFactor and the heading by
                    // estHdgRot * proyFactor, and moves speed * 1852 / 3600 * proyFactor metres on
                    // from the previous point. Example with the defaults 60 and 2, speed 10 and
                    // both rates at 0.5: the first outline is 308.7 m along avgbng + 30, and the
                    // second is 308.7 m further on along avgbng + 60.
                    for (int i = 1; i < proyQuantity + 1; i++) {
                        currCog = currCog + (estCogRot * proyFactor);
                        currHdg = currHdg + (estHdgRot * proyFactor);
                        proyPoint = MapUtils.getDestinationPoint(proyPoint, currCog, (speed * 1852) / 3600 * proyFactor);
                        Polygon polygon = new Polygon(proyFill, proyStroke, AndroidGraphicFactory.INSTANCE);
                        coordList = MapUtils.getBoatVertices(proyPoint, currHdg, dims[0], dims[2], dims[3], dims[1]);
                        polygon.setPoints(coordList);
                        proyShapes.add(polygon);
                    }
                    // Added at the top of the layer list, so these draw above the self marker.
                    layerManager.getLayers().addAll(proyShapes);

                }
                // The course vector along bearing and the heading vector along bowCourse have the
                // same length, vecFactor * 60 * speed * 1852 / 3600 metres. Example: factor 3 at
                // speed 5 gives about 463 m. The optional dot marks the end of the course vector.
                if (((ITripActivity) getActivity()).isTrueMotionEnabled()) {
                    float density = getResources().getDisplayMetrics().density;
                    int strokeWidth = defPreferencesFacade.getInt("vectorSetting_width", 2) * (int) density;
                    selfMotionLine.setVisible(true);
                    selfHeadingLine.setVisible(true);
                    Double vecFactor = Double.parseDouble(Integer.valueOf(Integer.parseInt(defPreferencesFacade.getString("vectorSetting_factor", getActivity().getResources().getString(R.string.vector_factor_default)))).toString());
                    selfMotionLine.getLatLongs().clear();
                    selfHeadingLine.getLatLongs().clear();
                    int cogColor = defPreferencesFacade.getInt("vectorSetting_cogColor", Color.parseColor("#000000"));
                    int hdgColor = defPreferencesFacade.getInt("vectorSetting_hdgColor", Color.parseColor("#0000FF"));
                    if (((ITripActivity) getActivity()).getNightMode() == 2) {
                        cogColor = MyColorUtils.getComplimentColor(cogColor);
                        hdgColor = MyColorUtils.getComplimentColor(hdgColor);
                    }
                    Paint motionStroke = MapUtils.createPaint(cogColor, strokeWidth, Style.STROKE);
                    Paint headingStroke = MapUtils.createPaint(hdgColor, strokeWidth, Style.STROKE);

                    selfMotionLine.setPaintStroke(motionStroke);
                    selfHeadingLine.setPaintStroke(headingStroke);
                    selfMotionLine.getLatLongs().add(latLong);
                    LatLong destMotionPoint = MapUtils.getDestinationPoint(latLong, bearing, vecFactor * 60 * ((speed * 1852) / 60 / 60));
                    selfMotionLine.getLatLongs().add(destMotionPoint);

                    selfHeadingLine.getLatLongs().add(latLong);
                    selfHeadingLine.getLatLongs().add(MapUtils.getDestinationPoint(latLong, bowCourse, vecFactor * 60 * ((speed * 1852) / 60 / 60)));
                    Boolean showPoint = defPreferencesFacade.getBoolean("vectorSetting_showPoint", false);
                    if (showPoint) {
                        int selfMotionDrawable;
                        if (((ITripActivity) requireActivity()).getNightMode() != 2) {
                            selfMotionDrawable = R.drawable.dot;
                        } else {
                            selfMotionDrawable = R.drawable.dotwhite;
                        }
                        selfMotionPoint.setBitmap(AndroidGraphicFactory.convertToBitmap(requireActivity().getResources().getDrawable(selfMotionDrawable)));
                        selfMotionPoint.setVisible(true);
                        selfMotionPoint.setLatLong(destMotionPoint);
                    } else {
                        selfMotionPoint.setVisible(false);
                    }
                } else {
                    selfMotionLine.setVisible(false);
                    selfHeadingLine.setVisible(false);
                }
                // Rings are rebuilt on every update because their centre moves.
                dropRingLayers();
                if (((ITripActivity) getActivity()).isRingsEnabled()) {
                    int ringQuantity = Integer.parseInt(defPreferencesFacade.getString("rings_number", getActivity().getResources().getString(R.string.ring_count_default)));
                    Double ringFactor = Double.parseDouble(defPreferencesFacade.getString("rings_distance", getActivity().getResources().getString(R.string.ring_distance_default)));
                    double firstRingDist = Double.parseDouble(defPreferencesFacade.getString("rings_first_ring", getActivity().getResources().getString(R.string.ring_first_dist_default)));
                    double secondRingDist = Double.parseDouble(defPreferencesFacade.getString("rings_second_ring", getActivity().getResources().getString(R.string.ring_second_dist_default)));
                    double thirdRingDist = Double.parseDouble(defPreferencesFacade.getString("rings_third_ring", getActivity().getResources().getString(R.string.ring_third_dist_default)));
                    int ringColor = defPreferencesFacade.getInt("rings_color", getActivity().getResources().getColor(R.color.colorOnSecondary));
                    if (((ITripActivity) getActivity()).getNightMode() == 2) {
                        ringColor = MyColorUtils.getComplimentColor(ringColor);
                    }
                    org.mapsforge.core.graphics.Paint circleOverlayStroke = AndroidGraphicFactory.INSTANCE.createPaint();
                    circleOverlayStroke.setColor(ringColor);
                    circleOverlayStroke.setStrokeWidth(1.5f);
                    circleOverlayStroke.setStyle(Style.STROKE);
                    // Ring distances are in nautical miles
                    float firstRadius;
                    // Each ring is inserted at the self marker's index, which pushes the marker
                    // and everything above it up. All rings therefore draw below the marker, and
                    // the third ring ends up lowest.
                    int selfIndex = layerManager.getLayers().indexOf(selfMarker);
                    // Example: a first ring value of 0.5 gives a radius of 926 m.
                    firstRadius = (float) (firstRingDist * 1852);
                    Circle firstCircle = new Circle(latLong, firstRadius, null, circleOverlayStroke);
                    ringLayers.add(firstCircle);
                    layerManager.getLayers().add(selfIndex, firstCircle);

                    float secondRadius = (float) (secondRingDist * 1852);
                    Circle secondCircle = new Circle(latLong, secondRadius, null, circleOverlayStroke);
                    ringLayers.add(secondCircle);
                    layerManager.getLayers().add(selfIndex, secondCircle);

                    float thirdRadius = (float) (thirdRingDist * 1852);
                    Circle thirdCircle = new Circle(latLong, thirdRadius, null, circleOverlayStroke);
                    ringLayers.add(thirdCircle);
                    layerManager.getLayers().add(selfIndex, thirdCircle);

                }

                // While routing, the focus marker follows the service goal. For routing type 1, a
                // dashed line joins the current position to the goal; other types hide that line.
                if (mBound && mService.isRouting()) {
                    if (focusMarker != null) {
                        if (layerManager.getLayers().indexOf(focusMarker) != -1) {
                            focusMarker.setLatLong(new LatLong(mService.getGoalLatitude(), mService.getGoalLongitude()));
                        }
                    }
                    if (mService.getRoutingType().equals(1)) {
                        routingLine.setVisible(true);
                        routingLine.getLatLongs().clear();
                        routingLine.getLatLongs().add(latLong);
                        routingLine.getLatLongs().add(new LatLong(mService.getGoalLatitude(), mService.getGoalLongitude()));
                    } else {
                        routingLine.setVisible(false);
                    }
                }
                //Mueve el mapa a mi posición en el primer fix
                if (isCenterAtFirstFix()) {
                    enableSnapToLocation(true);
                    setCenterAtFirstFix(false);
                }
                if (isSnapToLocationEnabled()) {
                    snapToMe();
                }
                // With this flag set, the map turns to the heading in heading mode when one is
                // reported, and to the course otherwise.
                if (((ITripActivity) getActivity()).isNorthFixed()) {
                    if (currentRotationMode.equals("heading") && mService.getHeading() != 511) {
                        rotateMapView(mService.getHeading());
                    } else {
                        rotateMapView(mService.getBearing());
                    }
                }
                layerManager.redrawLayers();
                updateXtkBarThumb();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the info box grid with drag to reorder. View model updates replace the adapter's
     * content except during a drag. A finished drag saves the new key order to informacion_set,
     * the same key that cleanInfoBoxes reads.
     */
    private void initializeDynamicGrid(View view) {
        infoGrid = (RecyclerView) view.findViewById(R.id.infoGrid);

        // Set an adapter to the RecyclerView
        infoGrid.setLayoutManager(new GridLayoutManager(getContext(), 4));
        infoAdapter = new InfoRecyclerAdapter(requireActivity(), new ArrayList<HashMap<String, String>>());
        infoAdapter.setOnAllItemsBoundListener(new InfoRecyclerAdapter.OnAllItemsBoundListener() {
            @Override
            public void onAllItemsBound() {
            }
        });
        infoGrid.setAdapter(infoAdapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

            private int fromPosition = -1;
            private int toPosition = -1;

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
                int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Only the first onMove of a drag records the origin, while the target follows
                // every step, so one drag becomes one move from start to end. Example: dragging
                // item 0 over items 1 and 2 gives from 0 and to 2. If no move happened, both stay
                // -1 when passed on.
                if (fromPosition == -1) {
                    fromPosition = viewHolder.getAdapterPosition();
                }
                toPosition = target.getAdapterPosition();
                infoAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Swiping is disabled
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);

                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    // Dragging has started
                    isDragging = true;
                } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    // Dragging has ended, persist the new order
                    dataViewModel.moveItemInGrid(fromPosition, toPosition);
                    fromPosition = -1;
                    toPosition = -1;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = preferences.edit();
                    JSONArray postBoxes = new JSONArray();

                    for (HashMap<String, String> infoItem : dataViewModel.getGridData().getValue()) {
                        // Each grid item is a map, and the key of its first entry names the box.
                        // Only that key is saved.
                        Map.Entry<String, String> entry = infoItem.entrySet().iterator().next();
                        postBoxes.put(entry.getKey());
                    }
                    editor.putString("informacion_set", postBoxes.toString());
                    editor.commit();
                    isDragging = false;
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(infoGrid);

        // Skipped during a drag, so adapter positions do not change under the finger.
        dataViewModel.getGridData().observe(getViewLifecycleOwner(), data -> {
            if (!isDragging) {
                infoAdapter.clear();
                infoAdapter.addAll(data);
                infoAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Only an exact 0,0 centre counts as unset. The zoom range is also set on the position model.
     */
    protected MapViewPosition initializePosition(MapViewPosition mvp) {
        LatLong center = mvp.getCenter();
        if (center.equals(new LatLong(0, 0))) {
            mvp.setMapPosition(getDefaultInitialPosition());
        }
        mvp.setZoomLevelMax((byte) 24);
        mvp.setZoomLevelMin((byte) 0);
        return mvp;
    }

    /**
     * Fixed fallback centre at zoom 12, used when no position was ever saved.
     */
    protected MapPosition getDefaultInitialPosition() {
        return new MapPosition(new LatLong(-34.6060, -58.2880), (byte) 12);
    }

    /**
     * Unbinds the service bound in onCreate, then releases layers, tile caches and the map view,
     * in that order.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unbindService(mConnection);
        destroyLayers();
        destroyTileCaches();
        mapView.destroyAll();
    }

    /**
     * Removes each layer still in the list from the map and calls its onDestroy.
     */
    protected void destroyLayers() {

        for (Layer layer : layerManager.getLayers()) {
            if (layerManager.getLayers().indexOf(layer) != -1) {
                layerManager.getLayers().remove(layer);
                layer.onDestroy();
            }
        }

    }


    /**
     * Destroys each cache and empties the list. After this, index lookups such as
     * tileCaches.get(0) fail.
     */
    protected void destroyTileCaches() {
        for (TileCache tileCache : tileCaches) {
            tileCache.destroy();
        }
        this.tileCaches.clear();
    }

    /**
     * Called from the offline map layer's long press, which reports every press as handled.
     */
    private void onLongPress(final LatLong position) {
        queryMapLocation(position);
    }

    /**
     * Finds the POI nearest to a long-pressed point and shows it in a bottom dialog. On the
     * network executor it reads the POIs of the zoom 13 tile that holds the point and ignores the
     * excluded seaval values. It picks the closest POI by ground distance and then applies the
     * screen distance check below.
     */
    private void queryMapLocation(final LatLong latLong) {
        AppExecutors.getInstance().getNetworkIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            StringBuilder infoString = new StringBuilder();
            StringBuilder addString = new StringBuilder();
            // Symbol sent to the dialog when the POI has no seamark tag.
            String symbolName = "bnc";
            try {
                int tileX = MercatorProjection.longitudeToTileX(latLong.longitude, QUERY_ZOOM_LEVEL);
                int tileY = MercatorProjection.latitudeToTileY(latLong.latitude, QUERY_ZOOM_LEVEL);
                Tile tile = new Tile(tileX, tileY, QUERY_ZOOM_LEVEL, 256);
                MapReadResult mapReadResult = multiMapDataStore.readPoiData(tile);
                Iterator<PointOfInterest> pIter = mapReadResult.pois.iterator();
                double minDistPoi = Double.MAX_VALUE;
                PointOfInterest minPoi = null;
                // Find the nearest POI that is not a sounding
                while (pIter.hasNext()) {
                    PointOfInterest poi = pIter.next();
                    // POIs tagged seaval with any of the three sondeo values are skipped, so they
                    // never become the result.
                    if (!poi.tags.contains(new Tag("seaval", "sondeo1"))
                            && !poi.tags.contains(new Tag("seaval", "sondeo2"))
                            && !poi.tags.contains(new Tag("seaval", "sondeo3"))
                    ) {
                        double currDist = MapUtils.distanceBetween(latLong.latitude, latLong.longitude, poi.position.latitude, poi.position.longitude);
                        if (currDist < minDistPoi) {
                            minDistPoi = currDist;
                            minPoi = poi;
                        }
                    }
                }
                if (minPoi != null) {
                    if (minPoi.tags.size() > 0) {
                        Point tapPixel = new MapViewProjection(mapView).toPixels(latLong);
                        Point poiPixel = new MapViewProjection(mapView).toPixels(minPoi.position);
                        // Pixel offsets are worked out once, before the tag loop, because they
                        // depend only on the two positions.
                        double dx = poiPixel.x - tapPixel.x;
                        double dy = poiPixel.y - tapPixel.y;

                        int k = 0, i = 0;
                        Iterator<Tag> tIter = minPoi.tags.iterator();
                        while (tIter.hasNext()) {
                            Tag tag = tIter.next();

                            // Only accept POIs within 36 dp of the tap
                            if (Math.sqrt(dx * dx + dy * dy) / getResources().getDisplayMetrics().density < 36.0) {
                                // name and seamark:type values form the title, one per line. A
                                // seamark tag sets the symbol, and addr:housenumber values form
                                // the description.
                                if (tag.key.equals("name") || tag.key.equals("seamark:type")) {
                                    if (k > 0) {
                                        infoString.append("\n");
                                    }
                                    infoString.append(tag.value);
                                    k = ++k;
                                }
                                if (tag.key.equals("seamark")) {
                                    symbolName = tag.value;
                                }
                                if (tag.key.equals("addr:housenumber")) {
                                    if (i > 0) {
                                        addString.append("\n");
                                    }
                                    addString.append(tag.value);
                                    i = ++i;
                                }
                            }

                        }
                        // No dialog appears unless a name or seamark:type tag was found.
                        if (infoString.length() > 0) {
                            String finalSymbol = symbolName;
                            Double poiLatitude = minPoi.position.latitude;
                            Double poiLongitude = minPoi.position.longitude;
                            runOnUiThreadIfFragmentAdded(() -> {
                                // A dialog still showing from an earlier press is removed in the
                                // same transaction that shows the new one.
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                Fragment prev = getFragmentManager().findFragmentByTag(("fragment_info_dialog"));
                                if (prev != null) {
                                    ft.remove(prev);
                                }

                                BottomInfoDialog infoFragment = BottomInfoDialog.newInstance();
                                Bundle bundle = new Bundle();
                                bundle.putString("titulo", infoString.toString());
                                bundle.putString("descripcion", addString.toString());
                                bundle.putString("symbol", finalSymbol);
                                bundle.putDouble("latitude", poiLatitude);
                                bundle.putDouble("longitude", poiLongitude);
                                infoFragment.setArguments(bundle);
                                infoFragment.show(ft, "fragment_info_dialog");
                            });
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Searches seamark POI names in the offline map files other than world.map, ignoring spaces
     * and case, and shows the matches in the search spinner. Example: the query "North Pier"
     * becomes "northpier" and matches the name "NORTH  PIER". Runs on the network executor, and
     * errors are printed.
     */
    private void queryMapString(final String queryStr) {
        AppExecutors.getInstance().getNetworkIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            try {
                List<ITripPoi> itripPois = new ArrayList<>();
                File mapFolder = new File(getActivity().getFilesDir() + "/Nautic");
                // Header entry at the top of the list. If it is still the only entry after the
                // scan, the list is replaced by a single no-result entry.
                itripPois.add(new ITripPoi("", "Resultados", "", ""));
                // File.list returns null for a missing folder, which throws here and is printed by
                // the catch.
                for (String mapName : mapFolder.list()) {
                    if (mapName.substring(mapName.lastIndexOf('.') + 1).equals("map") && !mapName.equals("world.map")) {
                        File file = new File(mapFolder.getAbsolutePath(), mapName);
                        MapFile mapFile = new MapFile(file);
                        BoundingBox bbox = mapFile.boundingBox();
                        System.out.println("MAPFILE " + mapName + ": " + bbox);
                        int upperLeftTileX = MercatorProjection.longitudeToTileX(bbox.minLongitude, QUERY_ZOOM_LEVEL);
                        int upperLeftTileY = MercatorProjection.latitudeToTileY(bbox.maxLatitude, QUERY_ZOOM_LEVEL);
                        int lowerRightTileX = MercatorProjection.longitudeToTileX(bbox.maxLongitude, QUERY_ZOOM_LEVEL);
                        int lowerRightTileY = MercatorProjection.latitudeToTileY(bbox.minLatitude, QUERY_ZOOM_LEVEL);

                        // The corner tiles of the file's bounding box at zoom 13 make readPoiData
                        // cover the whole area of the file.
                        Tile upperLeftTile = new Tile(upperLeftTileX, upperLeftTileY, QUERY_ZOOM_LEVEL, 512);
                        Tile lowerRightTile = new Tile(lowerRightTileX, lowerRightTileY, QUERY_ZOOM_LEVEL, 512);
                        MapReadResult mapReadResult = mapFile.readPoiData(upperLeftTile, lowerRightTile);
                        for (PointOfInterest poi : mapReadResult.pois) {
                            // The test on the text of the tag list keeps POIs that have both a key
                            // starting with seamark and a name key.
                            if (poi.tags.toString().contains("key=seamark") && poi.tags.toString().contains("key=name")) {
                                for (Tag tag : poi.tags) {
                                    if (tag.key.equals("name") && tag.value.replace(" ", "").toLowerCase().contains(queryStr.replace(" ", "").toLowerCase())) {
                                        ITripPoi iPoi = new ITripPoi(tag.value, Double.toString(poi.position.latitude), Double.toString(poi.position.longitude));
                                        for (Tag dataTag : poi.tags) {
                                            if (dataTag.key.equals("seamark")) {
                                                iPoi.setSeamark(!dataTag.value.equals("") ? dataTag.value : "");
                                            }
                                        }
                                        itripPois.add(iPoi);
                                    }
                                }
                            }
                        }
                        mapFile.close();
                    }
                }
                if (itripPois.size() == 1) {
                    itripPois.clear();
                    itripPois.add(new ITripPoi("Sin resultados...", "", ""));
                }
                // The adapter takes this fragment as its click listener. Opening the spinner shows
                // the results at once.
                runOnUiThreadIfFragmentAdded(() -> {
                    ArrayAdapter<ITripPoi> arrayAdapter = new ITripPoiAdapter(requireActivity(), this, android.R.layout.simple_spinner_item, itripPois);
                    searchSpinner.setAdapter(arrayAdapter);
                    searchSpinner.performClick();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Centres on the vessel with this MMSI from the latest AIS list, if it has a position.
     * Snapping is turned off first so the next location update does not pull the map back.
     */
    public void snapToAisShip(Integer mmsi) {
        try {
            for (AisVesselModel vessel : dataViewModel.getAisData().getValue()) {
                if (vessel.mmsi.equals(mmsi) && vessel.latitude != 91 && vessel.longitude != 181) {
                    disableSnapToLocation(true);
                    setMapCenter(new LatLong(vessel.latitude, vessel.longitude));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes every layer of the last AIS update off the map and starts a new list.
     */
    private void dropShipMarkers() {
        Iterator<Layer> itemIterator = shipLayers.iterator();
        while (itemIterator.hasNext()) {
            Layer item = itemIterator.next();
            layerManager.getLayers().remove(item);
        }
        shipLayers.clear();
        shipLayers = null;
        shipLayers = new ArrayList<Layer>();
    }

    /**
     * Same as dropShipMarkers, for the shared report markers.
     */
    private void dropSharedMarkers() {
        Iterator<Layer> itemIterator = sharedLayers.iterator();
        while (itemIterator.hasNext()) {
            Layer item = itemIterator.next();
            layerManager.getLayers().remove(item);
        }
        sharedLayers.clear();
        sharedLayers = null;
        sharedLayers = new ArrayList<Layer>();
    }

    /**
     * Runs two steps in turn on the disk executor: the offline map layers, then the label and
     * overlay layers. A failure in the first step skips the second, and the exceptionally stage
     * prints the error.
     */
    protected void createTileMapfileLayers() {

        layersFutureChain = createTileRendererLayersAsync()
                .thenRunAsync(() -> createLabelLayersAsync(), AppExecutors.getInstance().getDiskIO())
                .exceptionally(e -> {
                    e.printStackTrace();
                    return null;
                });
    }

    /**
     * Adds an online base map beneath everything added later, and all sources use cache 1. 0 adds
     * nothing. 1 uses a dark tile source in night mode and OpenStreetMap Mapnik otherwise. 2 uses
     * a 256 pixel JPEG source, and 3 a satellite imagery source.
     */
    private void createDownloadLayer() {
        if (currentBaseLayer != 0) {

            if (currentBaseLayer == 1) {
                int nightMode = ((ITripActivity) getActivity()).getNightMode();
                // A night mode value of -1 follows the system setting: when the system is in night
                // mode it is treated as 2.
                if (nightMode == -1 && isNightModeEnabled(requireContext())) {
                    nightMode = 2;
                }
                if (nightMode == 2) {
                    OnlineTileSource tileSource = new OnlineTileSource(new String[]{"basemaps.cartocdn.com"}, 443);
                    tileSource.setName("OpenStreetMap CartoDB Dark")
                            .setAlpha(true)
                            .setBaseUrl("/dark_all/")
                            .setParallelRequestsLimit(8)
                            .setProtocol("https")
                            .setTileSize(256)
                            .setExtension("png")
                            .setZoomLevelMax((byte) 18)
                            .setZoomLevelMin((byte) 0);

                    tileSource.setUserAgent("joya");
                    downloadLayer = new TileDownloadLayer(tileCaches.get(1), mapView.getModel().mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE);
                } else {
                    OpenStreetMapMapnik tileSource = OpenStreetMapMapnik.INSTANCE;
                    tileSource.setUserAgent("mapsforge-samples-android");
                    downloadLayer = new TileDownloadLayer(tileCaches.get(1), mapView.getModel().mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE);
                }
            } else if (currentBaseLayer == 2) {
                OnlineTileSource tileSource = new OnlineTileSource(new String[]{"tiles.example"}, 443);
                tileSource.setName("OpenStreetMap")
                        .setAlpha(true)
                        .setBaseUrl("/itrip/256/")
                        .setParallelRequestsLimit(8)
                        .setProtocol("https")
                        .setTileSize(256)
                        .setExtension("jpg")
                        .setZoomLevelMax((byte) 18)
                        .setZoomLevelMin((byte) 0);

                tileSource.setUserAgent("joya");
                downloadLayer = new TileDownloadLayer(tileCaches.get(1), mapView.getModel().mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE);
            } else if (currentBaseLayer == 3) {
                ESRITileSource tileSource = new ESRITileSource(new String[]{"server.arcgisonline.com"}, 443);  //World_Imagery
                tileSource.setName("ESRI Satellite")
                        .setAlpha(true)
                        .setBaseUrl("/ArcGIS/rest/services/World_Imagery/MapServer/tile/")  //World_Imagery
                        .setParallelRequestsLimit(8)
                        .setProtocol("https")
                        .setExtension("jpg")
                        .setZoomLevelMax((byte) 18)
                        .setZoomLevelMin((byte) 0);

                tileSource.setUserAgent("ESRI");
                downloadLayer = new TileDownloadLayer(tileCaches.get(1), mapView.getModel().mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE);
            }
            layerManager.getLayers().add(downloadLayer);
        }
    }

    /**
     * Builds the world layer and the offline map layer on the disk executor and adds them on the
     * main thread. It waits on a latch so the label step that follows finds worldRendererLayer and
     * the data store ready, and the layers already in place. Does nothing if the thread is
     * interrupted or the fragment is no longer added.
     */
    private CompletableFuture<Void> createTileRendererLayersAsync() {
        return CompletableFuture.runAsync(() -> { //ASYNC JOB START
            if (!Thread.currentThread().isInterrupted() && isAdded()) {
                multiMapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
                try {
                    File worldFile = new File(getActivity().getFilesDir() + "/Nautic", "world.map");
                    MapDataStore worldDataStore = new MapFile(worldFile);
                    if (currentBaseLayer > 0) {
                        // With an online base map, the world layer is transparent and uses the
                        // transparent theme, so the downloaded tiles show through. Otherwise it is
                        // opaque and uses the day or night short theme.
                        worldRendererLayer = new TileRendererLayer(tileCaches.get(2), worldDataStore, this.mapView.getModel().mapViewPosition, true, true, false, AndroidGraphicFactory.INSTANCE);
                        worldRendererLayer.setXmlRenderTheme(getTransparentShortTheme());
                    } else {
                        worldRendererLayer = new TileRendererLayer(tileCaches.get(2), worldDataStore, this.mapView.getModel().mapViewPosition, false, true, false, AndroidGraphicFactory.INSTANCE);
                        worldRendererLayer.setXmlRenderTheme(getShortTheme());
                    }
                    File mapFolder = new File(getActivity().getFilesDir() + "/Nautic");
                    // A missing folder makes listFiles return null. That throws and fails the
                    // chain.
                    for (File mapFile : mapFolder.listFiles()) {
                        if (mapFile.getName().substring(mapFile.getName().lastIndexOf('.') + 1).equals("map") &&
                                mapFile.getName().indexOf("overlay") == -1 &&
                                mapFile.getName().indexOf("label") == -1 &&
                                mapFile.getName().indexOf("pois") == -1 &&
                                !mapFile.getName().equals("world.map")) {
                            multiMapDataStore.addMapDataStore(new MapFile(mapFile), false, false);
                        }
                    }

                    // A long press on the offline map starts a POI query and is reported as
                    // handled, so layers below do not receive it.
                    tileRendererLayer = new TileRendererLayer(tileCaches.get(0), multiMapDataStore, this.mapView.getModel().mapViewPosition, true, true, false, AndroidGraphicFactory.INSTANCE) {
                        @Override
                        public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
                            MapFragment.this.onLongPress(tapLatLong);
                            return true;
                        }
                    };
                    // The full theme, chosen by base layer and night mode. The label layer built
                    // next uses the world layer's theme instead.
                    tileRendererLayer.setXmlRenderTheme(getFullRenderTheme());
                    CountDownLatch latch = new CountDownLatch(1);
                    // Posted directly so the latch is released even if the fragment went away.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (isAdded()) {
                            layerManager.getLayers().add(worldRendererLayer);
                            layerManager.getLayers().add(tileRendererLayer);
                        }
                        latch.countDown(); // Decrement the latch count
                    });
                    latch.await(); // Wait for the UI thread to complete the layer addition
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrown so the future completes exceptionally and the label step is
                    // skipped.
                    throw new RuntimeException(e);
                }

            }
        }, AppExecutors.getInstance().getDiskIO()); //ASYNC JOB FINISH
    }

    /**
     * Runs on the disk executor after the renderer step. It builds a label store over the combined
     * data store with text scale 1.1 and adds the label layer on the main thread, replacing any
     * earlier one. It then queues addOverlayLayers, so the overlays end up above the labels. Does
     * nothing when the world layer was not built.
     */
    protected void createLabelLayersAsync() {
        if (!Thread.currentThread().isInterrupted() && worldRendererLayer != null) {
            labelLayer = null;
            try {
                DisplayModel displayModel = mapView.getModel().displayModel;
                float textScale = 1.1f;
                labelStore = new ITripMapDataStoreLabelStore(multiMapDataStore, worldRendererLayer.getRenderThemeFuture(), textScale, displayModel, AndroidGraphicFactory.INSTANCE);
                labelLayer = new LabelLayer(AndroidGraphicFactory.INSTANCE, labelStore);
                if (labelLayer != null) {
                    runOnUiThreadIfFragmentAdded(
                            () -> {
                                if (layerManager.getLayers().contains(labelLayer)) {
                                    layerManager.getLayers().remove(labelLayer);
                                }
                                layerManager.getLayers().add(labelLayer);
                            });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            runOnUiThreadIfFragmentAdded(
                    () -> addOverlayLayers()
            );
        }
    }

    /**
     * Creates the three caches in index order: 0 is a 64-tile memory cache; 1 is a 128-tile memory
     * cache backed by a 5000-tile file cache in the tile cache folder; 2 is another 64-tile memory
     * cache. It also observes purge requests, which empty cache 1 and reset the request so it runs
     * once.
     */
    protected void createTileCaches() {
        int capacity = 64;
        TileCache tileCache;
        tileCache = new InMemoryTileCache(capacity);
        tileCaches.add(tileCache);

        InMemoryTileCache inMemoryTileCache = new InMemoryTileCache(128);
        File tileFileCacheDirectory = new File(Constants.TILE_CACHE_FOLDER);
        if (!tileFileCacheDirectory.exists()) {
            tileFileCacheDirectory.mkdirs();
        }

        FileSystemTileCache fileTileCache = new FileSystemTileCache(5000, tileFileCacheDirectory, AndroidGraphicFactory.INSTANCE);
        TwoLevelTileCache twoLevelTileCache = new TwoLevelTileCache(inMemoryTileCache, fileTileCache);

        // Cache for the downloaded base map tiles
        tileCaches.add(1, twoLevelTileCache);

        TileCache vectorTiles = new InMemoryTileCache(64);
        tileCaches.add(2, vectorTiles);

        iTripViewModel.getPurgeCacheLiveData().observe(getViewLifecycleOwner(), purge -> {
            if (purge) {
                tileCaches.get(1).purge();
                iTripViewModel.setPurgeCacheLiveData(false);
            }
        });

    }

    /**
     * Returns the same name that is used for the preferences holding the map position.
     */
    protected String getPersistableId() {
        return this.getActivity().getClass().getSimpleName();
    }

    /**
     * Reads the system night mode from the current configuration.
     */
    public boolean isNightModeEnabled(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Picks the POI theme asset: day, unless night mode value is 2 or is -1 while the system is in
     * night mode, in which case the nightModeColors preference names the variant. Returns null if
     * the asset cannot be loaded.
     */
    protected XmlRenderTheme getShortTheme() {
        String mode = "day";
        int nightMode = ((ITripActivity) getActivity()).getNightMode();
        if (nightMode == 2) {
            mode = defPreferencesFacade.getString("nightModeColors", getString(R.string.pref_night_colors_default));
        } else if (nightMode == -1 && isNightModeEnabled(requireContext())) {
            mode = defPreferencesFacade.getString("nightModeColors", getString(R.string.pref_night_colors_default));
        }
        try {
            return new AssetsRenderTheme(requireActivity().getAssets(), "", "renderthemes/pois_theme_" + mode + ".xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Theme for the world layer when an online base map is underneath. Returns null on failure.
     */
    protected XmlRenderTheme getTransparentShortTheme() {
        try {
            return new AssetsRenderTheme(requireActivity().getAssets(), "", "renderthemes/pois_theme_transparent.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Picks the full map theme by the app key and the mode. Base layers below 2 get the plain
     * theme, and higher values get the overlay theme. Returns null on failure.
     */
    protected XmlRenderTheme getFullRenderTheme() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        String mode = "day";
        int nightMode = ((ITripActivity) getActivity()).getNightMode();
        if (nightMode == 2) {
            mode = defPreferencesFacade.getString("nightModeColors", getString(R.string.pref_night_colors_default));
        } else if (nightMode == -1 && isNightModeEnabled(requireContext())) {
            mode = defPreferencesFacade.getString("nightModeColors", getString(R.string.pref_night_colors_default));
        }

        try {
            if (currentBaseLayer < 2) {
                return new AssetsRenderTheme(requireActivity().getAssets(), "", "renderthemes/" + getActivity().getResources().getString(R.string.app_name_key) + '_' + mode + "_theme.xml");
            } else {
                return new AssetsRenderTheme(requireActivity().getAssets(), "", "renderthemes/" + getActivity().getResources().getString(R.string.app_name_key) + '_' + mode + "_overlay_theme.xml");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Recreates the own-ship and routing overlays on the main thread after the map layers, so they
     * draw above the map. From bottom to top: routing line, boat outline, self marker, course
     * vector, vector end dot, heading vector and a hidden box line. Each one still on the map is
     * removed first, so repeated calls leave one copy of each.
     */
    protected void addOverlayLayers() {
        try {
            Paint routingStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.BLACK), 2, Style.STROKE);
            routingStroke.setDashPathEffect(new float[]{10, 10});
            if (routingLine != null) {
                if (layerManager.getLayers().indexOf(routingLine) != -1) {
                    layerManager.getLayers().remove(routingLine);
                    routingLine = null;
                }
            }
            routingLine = new Polyline(routingStroke, AndroidGraphicFactory.INSTANCE);
            layerManager.getLayers().add(routingLine);

            if (selfShape != null) {
                if (layerManager.getLayers().indexOf(selfShape) != -1) {
                    layerManager.getLayers().remove(selfShape);
                    selfShape = null;
                }
            }
            Paint paintFill = MapUtils.createPaint(Color.parseColor("#80CCCCCC"), 2, Style.FILL);
            Paint paintStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.BLACK), 2, Style.STROKE);
            selfShape = new Polygon(paintFill, paintStroke, AndroidGraphicFactory.INSTANCE);
            layerManager.getLayers().add(selfShape);

            if (selfMarker != null) {
                if (layerManager.getLayers().indexOf(selfMarker) != -1) {
                    layerManager.getLayers().remove(selfMarker);
                    selfMarker = null;
                }
            }
            int selfMarkerDrawable;
            if (((ITripActivity) requireActivity()).getNightMode() != 2) {
                selfMarkerDrawable = R.drawable.gps_pointer;
            } else {
                selfMarkerDrawable = R.drawable.gps_pointer_white;
            }
            // Created without a position; the first location update places it.
            selfMarker = new RotatingMarker(null, AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(selfMarkerDrawable)), 0, 0, 0f);

            layerManager.getLayers().add(selfMarker);

            // The course and heading lines share this paint until onUpdateLocation gives each its
            // own.
            Paint lineStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.BLACK), 2, Style.STROKE);

            if (selfMotionLine != null) {
                if (layerManager.getLayers().indexOf(selfMotionLine) != -1) {
                    layerManager.getLayers().remove(selfMotionLine);
                    selfMotionLine = null;
                }
            }
            selfMotionLine = new Polyline(lineStroke, AndroidGraphicFactory.INSTANCE);
            layerManager.getLayers().add(selfMotionLine);

            if (selfMotionPoint != null) {
                if (layerManager.getLayers().indexOf(selfMotionPoint) != -1) {
                    layerManager.getLayers().remove(selfMotionPoint);
                    selfMotionPoint = null;
                }
            }
            int selfMotionDrawable;
            if (((ITripActivity) getActivity()).getNightMode() != 2) {
                selfMotionDrawable = R.drawable.dot;
            } else {
                selfMotionDrawable = R.drawable.dotwhite;
            }
            selfMotionPoint = new SafeMarker(null, AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(selfMotionDrawable)), 0, 0);
            layerManager.getLayers().add(selfMotionPoint);

            if (selfHeadingLine != null) {
                if (layerManager.getLayers().indexOf(selfHeadingLine) != -1) {
                    layerManager.getLayers().remove(selfHeadingLine);
                    selfHeadingLine = null;
                }
            }
            selfHeadingLine = new Polyline(lineStroke, AndroidGraphicFactory.INSTANCE);
            layerManager.getLayers().add(selfHeadingLine);

            if (boxLine != null) {
                if (layerManager.getLayers().indexOf(boxLine) != -1) {
                    layerManager.getLayers().remove(boxLine);
                    boxLine = null;
                }
            }
            boxLine = new Polyline(lineStroke, AndroidGraphicFactory.INSTANCE);
            boxLine.setVisible(false);
            layerManager.getLayers().add(boxLine);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Activity callback used once all map files have finished downloading, so the map can be
     * rebuilt.
     */
    public interface OnMapFragmentListener {
        void onMapFragmentRefresh();

    }

    /**
     * Centres on the first of the track's first three points that passes LatLngValidator; the
     * LIMIT is appended to the sort clause to cap the query at three rows. If none is valid, the
     * map does not move, and the cursor is closed in every case.
     */
    public void snapToTrack(Integer trackId) {

        Cursor cursor = null;
        try {
            cursor = requireActivity().getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"latitude", "longitude"}, "track_id = ?", new String[]{trackId.toString()}, "_id ASC LIMIT 3");
            // move the cursor to the first row
            if (cursor != null && cursor.moveToFirst()) {
                // center on the first valid point
                do {
                    double initLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                    double initLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));

                    if (LatLngValidator.validate(initLatitude, initLongitude)) {
                        mapView.getModel().mapViewPosition.setCenter(new LatLong(initLatitude, initLongitude));
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses two queries: first the lowest point id of the route, then that point through its id
     * URI, whose position becomes the centre.
     */
    public void snapToRoute(Integer routeId) {
        // query the minimum route point id of the route
        Cursor minCursor = getActivity().getContentResolver().query(IbcProvider.ROUTEPOINT_URI, new String[]{"MIN(_id) AS minId"}, "route_id = ?", new String[]{routeId.toString()}, null);
        if (minCursor != null) {
            minCursor.moveToFirst();
            Integer minId = minCursor.getInt(minCursor.getColumnIndexOrThrow("minId"));
            Cursor cursor = getActivity().getContentResolver().query(Uri.parse(IbcProvider.ROUTEPOINT_URI + "/" + minId), new String[]{"latitude", "longitude"}, null, null, null);
            if (cursor != null) {
                // move the cursor to the first row
                cursor.moveToFirst();
                mapView.getModel().mapViewPosition.setCenter(new LatLong(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")), cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))));
                cursor.close();
            }
            minCursor.close();
        }

    }

    /**
     * Draws a stored track as a 10 pixel line in the track's own colour, with an arrow at each
     * point whose ordinal is a multiple of 30 except the first point. The arrow sits on the
     * previous point and points toward the current one. Example: ordinals 29 and 30 give an arrow
     * at point 29 aimed at point 30.
     */
    private void showTrack(final TrackModel track) {
        List<Polyline> polylineArray = new ArrayList<Polyline>();

        List<RotatingMarker> markerTrackArray = new ArrayList<RotatingMarker>();
        Paint recordOutlineFill = AndroidGraphicFactory.INSTANCE.createPaint();
        // The track colour must be a string that Color.parseColor accepts, or this throws.
        recordOutlineFill.setColor(Color.parseColor(track.getColor()));
        recordOutlineFill.setStrokeWidth(10);
        recordOutlineFill.setStyle(Style.STROKE);
        Polyline trackLine = new Polyline(recordOutlineFill, AndroidGraphicFactory.INSTANCE);
        LatLong prevLatLong = null;

        for (TrackPoint point : track.getTrackPoints()) {
            Integer pointId = point.getId();
            Integer trackId = track.getId();
            long timeStamp = point.getStamp();
            LatLong latLong = new LatLong(point.getLatitude(), point.getLongitude());
            trackLine.getLatLongs().add(latLong);
            // Direction arrow every 30 points
            if (prevLatLong != null) {
                if (point.getOrdinal() % 30 == 0) {
                    float bearing = (float) MapUtils.bearingBetween(prevLatLong.latitude, prevLatLong.longitude, latLong.latitude, latLong.longitude);
                    RotatingMarker marker = new RotatingMarker(prevLatLong, AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.track_arrow)), 0, 0, bearing);
                    markerTrackArray.add(marker);
                }
            }
            prevLatLong = latLong;

        }
        polylineArray.add(trackLine);
        runOnUiThreadIfFragmentAdded(() -> {
            for (Polyline line : polylineArray) {
                layerManager.getLayers().add(line);
            }
            for (RotatingMarker marker1 : markerTrackArray) {
                layerManager.getLayers().add(marker1);
            }
        });
    }

    /**
     * Adds an empty translucent red line for one vessel. observeTracking and showTrackedLines fill
     * it, matching by MMSI.
     */
    public void addTrackedLayer(Integer mmsi) {
        Paint recordOutlineFill = AndroidGraphicFactory.INSTANCE.createPaint();
        recordOutlineFill.setColor(Color.parseColor("#C0FF0000"));
        recordOutlineFill.setStrokeWidth(12);
        recordOutlineFill.setStyle(Style.STROKE);
        IdentifiedPolyline trackedLine = new IdentifiedPolyline(mmsi, recordOutlineFill, AndroidGraphicFactory.INSTANCE);
        synchronized (trackedLines) {
            trackedLines.add(trackedLine);
        }
        layerManager.getLayers().add(trackedLine);

    }

    /**
     * Removes every line with this MMSI from both the list and the map, while holding the list
     * lock.
     */
    public void removeTrackedLayer(Integer mmsi) {
        synchronized (trackedLines) {
            Iterator<IdentifiedPolyline> itemIterator = trackedLines.iterator();
            while (itemIterator.hasNext()) {
                IdentifiedPolyline item = itemIterator.next();
                if (mmsi.equals(item.getId())) {
                    itemIterator.remove();
                    layerManager.getLayers().remove(item);
                }
            }
        }
    }

    /**
     * Adds one empty line for each MMSI the service tracks. Adds none when the service is not
     * bound.
     */
    public void addTrackedLayers() {
        if (mBound) {
            for (Map.Entry<Integer, Integer> trackedEntry : mService.getTrackedMmsi().entrySet()) {
                Integer mmsi = trackedEntry.getKey();
                Paint recordOutlineFill = AndroidGraphicFactory.INSTANCE.createPaint();
                recordOutlineFill.setColor(Color.parseColor("#C0FF0000"));
                recordOutlineFill.setStrokeWidth(12);
                recordOutlineFill.setStyle(Style.STROKE);
                IdentifiedPolyline trackedLine = new IdentifiedPolyline(mmsi, recordOutlineFill, AndroidGraphicFactory.INSTANCE);
                synchronized (trackedLines) {
                    trackedLines.add(trackedLine);
                }
                layerManager.getLayers().add(trackedLine);

            }
        }
    }

    /**
     * Takes every tracked line off the map and starts a new synchronized list.
     */
    public void removeTrackedLayers() {
        synchronized (trackedLines) {
            Iterator<IdentifiedPolyline> itemIterator = trackedLines.iterator();
            while (itemIterator.hasNext()) {
                IdentifiedPolyline item = itemIterator.next();
                layerManager.getLayers().remove(item);
            }
            trackedLines.clear();
            trackedLines = null;
            trackedLines = Collections.synchronizedList(new ArrayList<IdentifiedPolyline>());
        }
    }

    /**
     * The field is cleared only when the line was on the map.
     */
    public void removeTrackingLayer() {
        if (recordLine != null) {
            if (layerManager.getLayers().indexOf(recordLine) != -1) {
                layerManager.getLayers().remove(recordLine);
                recordLine = null;
            }
        }
    }


    /**
     * Starts a new empty own-track line on top of the current layers.
     */
    public void addTrackingLayer() {
        Paint recordStroke = MapUtils.createPaint(Color.parseColor("#C0FF0000"), 12, Style.STROKE);
        recordLine = new Polyline(recordStroke, AndroidGraphicFactory.INSTANCE);
        layerManager.getLayers().add(recordLine);
    }

    /**
     * Reloads track history on the network executor in two tasks, kept so onPause can cancel them.
     * The first rebuilds the tracked vessel lines and replays each stored point to the line with
     * the same MMSI. The second rebuilds recordLine from the current own track, then starts
     * observeTracking so live points follow the stored ones.
     */
    private void showTrackedLines() {

        othersTracksFutureTask = AppExecutors.getInstance().getNetworkIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Posts to the UI run in the order they were queued, so the lines exist before the
            // point posts below reach them.
            runOnUiThreadIfFragmentAdded(() -> {
                removeTrackedLayers();
                addTrackedLayers();
            });
            // The tracked data map pairs MMSI keys with track ids. A null value here throws and
            // ends this task.
            for (Map.Entry<Integer, Integer> trackedEntry : dataViewModel.getTrackedData().getValue().entrySet()) {
                Integer trackId = trackedEntry.getValue();
                final Integer mmsi = trackedEntry.getKey();
                Cursor trackingCursor = getActivity().getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"_id", "stamp", "latitude", "longitude", "track_id"}, "track_id = ?", new String[]{trackId.toString()}, null);
                if (trackingCursor != null) {
                    // move the cursor to the first row
                    trackingCursor.moveToFirst();
                    // iterate over all rows of the cursor
                    while (!trackingCursor.isAfterLast()) {
                        LatLong latLong = new LatLong(trackingCursor.getDouble(trackingCursor.getColumnIndexOrThrow("latitude")),
                                trackingCursor.getDouble(trackingCursor.getColumnIndexOrThrow("longitude")));
                        // One post per point. Lines that are not on the map are skipped.
                        requireActivity().runOnUiThread(() -> {
                            if (isAdded()) {
                                synchronized (trackedLines) {
                                    for (IdentifiedPolyline line : trackedLines) {
                                        if (line.getId().equals(mmsi)) {
                                            if (layerManager.getLayers().indexOf(line) != -1) {
                                                line.getLatLongs().add(latLong);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        trackingCursor.moveToNext();
                    }
                    trackingCursor.close();
                }
            }
            runOnUiThreadIfFragmentAdded(() -> layerManager.redrawLayers());
        });

        selfTrackFutureTask = AppExecutors.getInstance().getNetworkIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            runOnUiThreadIfFragmentAdded(() -> {
                removeTrackingLayer();
                addTrackingLayer();
            });
            List<LatLong> trackPoints = new ArrayList<LatLong>();
            // Stored points are read only while tracking. Otherwise the new recordLine stays empty
            // until live points arrive.
            if (dataViewModel.isTracking()) {
                Cursor trackingCursor = getActivity().getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"_id", "stamp", "latitude", "longitude", "track_id"}, "track_id = ?", new String[]{dataViewModel.getTrackingId().getValue().toString()}, null);
                if (trackingCursor != null) {
                    // move the cursor to the first row
                    trackingCursor.moveToFirst();
                    // iterate over all rows of the cursor
                    while (!trackingCursor.isAfterLast()) {
                        LatLong latLong = new LatLong(trackingCursor.getDouble(trackingCursor.getColumnIndexOrThrow("latitude")),
                                trackingCursor.getDouble(trackingCursor.getColumnIndexOrThrow("longitude")));
                        trackPoints.add(latLong);
                        trackingCursor.moveToNext();
                    }
                    trackingCursor.close();
                }
            }
            runOnUiThreadIfFragmentAdded(() -> {
                if (recordLine != null) {
                    recordLine.getLatLongs().addAll(trackPoints);
                    layerManager.redrawLayers();
                }
                // Registered only after the stored points are added, so live points are appended
                // after them in order.
                observeTracking();
            });
        });
    }

    /**
     * Runs the block on the main thread, but only if the fragment is still added when it runs; the
     * block is dropped when there is no activity. Activity.runOnUiThread runs the block at once
     * when called on the main thread, and queues it in order when called from another thread.
     */
    private void runOnUiThreadIfFragmentAdded(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (isAdded()) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Removes the layers held by the route and routing lists. Lists that were never created are
     * skipped.
     */
    private void clearRoutes() {
        if (routeMarkerArray != null) {
            for (SafeMarker marker : routeMarkerArray) {
                layerManager.getLayers().remove(marker);
            }
        }
        if (routePolylineArray != null) {
            for (Polyline line : routePolylineArray) {
                layerManager.getLayers().remove(line);
            }
        }
        if (routingMarkerArray != null) {
            for (SafeMarker marker : routingMarkerArray) {
                layerManager.getLayers().remove(marker);
            }
        }
        if (routingLineArray != null) {
            for (Polyline line : routingLineArray) {
                layerManager.getLayers().remove(line);
            }
        }
    }

    /**
     * Puts a marker at the map centre, raised by half its height, after removing any earlier one.
     */
    public void setToolMarkerPosition() {
        removeToolMarker();
        Drawable drawable = getActivity().getResources().getDrawable(R.drawable.marker);
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
        toolMarker = new SafeMarker(mapView.getModel().mapViewPosition.getCenter(), bitmap, 0, -(bitmap.getHeight() / 2));
        layerManager.getLayers().add(toolMarker);
    }

    // We need to pass back the marker id and the mapView center
    private void setToolMarker() {
        ((ITripActivity) getActivity()).showMarkerDialog(0, mapView.getModel().mapViewPosition.getCenter());
    }

    /**
     * The field is cleared only when the marker was on the map.
     */
    public void removeToolMarker() {
        if (toolMarker != null) {
            if (layerManager.getLayers().indexOf(toolMarker) != -1) {
                layerManager.getLayers().remove(toolMarker);
                toolMarker = null;
            }
        }
    }

    /**
     * Replaces the vessel's meeting marker. Markers with the same MMSI are taken off the map,
     * though they stay in meetingMarkers. A new meet or overtake icon is then added, labelled with
     * the trimmed name, the MMSI or NN. A tap shows the meeting bubble.
     */
    public void showMeetingMarker(final MeetingPoint meetingPoint, AisVesselModel vessel) {
        try {
            for (SafeMarker marker : meetingMarkers) {
                if (marker.getId() == vessel.mmsi) {
                    if (layerManager.getLayers().indexOf(marker) != -1) {
                        layerManager.getLayers().remove(marker);
                    }
                }
            }
            LatLong latLong = new LatLong(meetingPoint.latitude, meetingPoint.longitude);
            String label;
            if (vessel.vessel_name != null && !vessel.vessel_name.trim().isEmpty()) {
                label = vessel.vessel_name.trim().toString();
            } else if (vessel.mmsi != null) {
                label = vessel.mmsi.toString();
            } else {
                label = "NN";
            }
            Bitmap bitmap = MapGraphicFactory.convertToBitmap(meetingPoint.getType() == 0 ? getResources().getDrawable(R.drawable.meet_icon) : getResources().getDrawable(R.drawable.overtake_icon), getActivity(), label, Color.RED, 14);
            SafeMarker marker = new SafeMarker(vessel.mmsi, latLong, bitmap, 0, 0) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
                    return false;
                }

                @Override
                public boolean onTap(LatLong tapLatLong, Point thisXY, Point tapXY) {
                    showBubbleOnMeetingPoint(meetingPoint);
                    return true;
                }
            };
            meetingMarkers.add(marker);
            layerManager.getLayers().add(marker);
            layerManager.redrawLayers();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes every meeting marker of this MMSI off the map, and requests a redraw for each one
     * removed.
     */
    public void dropMeetingMarker(int mmsi) {
        for (SafeMarker marker : meetingMarkers) {
            if (marker.getId() == mmsi) {
                if (layerManager.getLayers().indexOf(marker) != -1) {
                    layerManager.getLayers().remove(marker);
                    layerManager.redrawLayers();
                }
            }
        }
    }

    /**
     * Takes every marker with this POI id off the map; markerArray keeps them.
     */
    public void deletePoiMarker(int poiId) {
        for (Iterator<SafeMarker> markerIter = markerArray.iterator(); markerIter.hasNext(); ) {
            SafeMarker marker = markerIter.next();
            if (marker.getId() == poiId) {
                if (layerManager.getLayers().indexOf(marker) != -1) {
                    layerManager.getLayers().remove(marker);
                    layerManager.redrawLayers();
                }
            }
        }
    }

    /**
     * Makes a labelled marker from the POI's icon name, or the default marker when none is set.
     * Custom icons get a vertical offset of 14. The default marker is also raised by half its
     * height, so a 60 pixel bitmap gets an offset of -16. A long press centres on the POI and
     * opens the marker dialog with its id.
     */
    private void showPoi(final PoiModel poi) {
        LatLong latLong = new LatLong(poi.getLatitude(), poi.getLongitude());
        Drawable iconDrawable = null;
        String icName = poi.getIcon();
        if (icName != null && !icName.equals("")) {
            int resId = IconType.fromName(icName);
            iconDrawable = ContextCompat.getDrawable(requireContext(), resId);
        } else {
            iconDrawable = getResources().getDrawable(R.drawable.marker);
        }
        Bitmap bitmap = MapGraphicFactory.convertToBitmap(iconDrawable, getActivity(), poi.getName());
        int vOffset;

        if (icName != null && !icName.equals("") && !icName.equals("marker")) {
            vOffset = 14;
        } else {
            vOffset = 14 - (bitmap.getHeight() / 2);
        }
        SafeMarker marker = new SafeMarker(poi.getId(), latLong, bitmap, 0, vOffset) {

            @Override
            public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
                if (contains(thisXY, tapXY, mapView)) {
                    mapView.getModel().mapViewPosition.setCenter(tapLatLong);
                    ((ITripActivity) getActivity()).showMarkerDialog(poi.getId(), mapView.getModel().mapViewPosition.getCenter());
                    return true;
                } else {
                    return false;
                }
            }


            @Override
            public boolean onTap(LatLong tapLatLong, Point thisXY, Point tapXY) {
                return false;
            }
        };
        markerArray.add(marker);
        runOnUiThreadIfFragmentAdded(() -> {
            layerManager.getLayers().add(marker);
        });
    }

    /**
     * Reads the POI through its id URI and centres the map on it.
     */
    public void snapToPoi(Integer poiId) {
        // use a cursor to access the pois
        Cursor cursor = getActivity().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId), new String[]{"_id", "latitude", "longitude"}, null, null, null);
        if (cursor != null) {
            // move the cursor to the first row
            cursor.moveToFirst();
            mapView.getModel().mapViewPosition.setCenter(new LatLong(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")), cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))));
            cursor.close();
        }
    }


    /**
     * Shows a bubble for three seconds with the point name and its ete, formatted as hours,
     * minutes and seconds, lifted so its lower edge sits on the point.
     */
    public void showBubbleOnRoutePoint(RoutingPoint rPoint) {
        TextView bubbleView = new TextView(getActivity());
        MapUtils.setBackground(bubbleView, getActivity().getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
        bubbleView.setGravity(Gravity.CENTER);
        bubbleView.setMaxEms(20);
        bubbleView.setTextSize(15);
        bubbleView.setTextColor(Color.BLACK);
        String label = rPoint.name + "\n" + getActivity().getResources().getString(R.string.info_ete_abr) + " " + FormatUtils.secondsToHMS(rPoint.ete);
        bubbleView.setText(label);
        bubble = MapUtils.viewToBitmap(getActivity(), bubbleView);
        bubble.incrementRefCount();
        final SafeMarker safeMarker = new SafeMarker(rPoint.point, bubble, 0, -bubble.getHeight() / 2);
        layerManager.getLayers().add(safeMarker);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layerManager.getLayers().remove(safeMarker);
            }
        }, 3000);
    }

    /**
     * Centres on the point and shows its bubble. Snapping is left as it is.
     */
    public void snapToRoutePoint(RoutingPoint rPoint) {
        mapView.getModel().mapViewPosition.setCenter(rPoint.point);
        showBubbleOnRoutePoint(rPoint);
    }

    /**
     * Shows a green bubble for three seconds labelled as a meeting point, or as an overtaking
     * point for type 1. It includes the segment from base point to end point and the time
     * formatted as hours, minutes and seconds.
     */
    public void showBubbleOnMeetingPoint(MeetingPoint meetingPoint) {
        TextView bubbleView = new TextView(getActivity());
        MapUtils.setBackground(bubbleView, getActivity().getResources().getDrawable(R.drawable.balloon_green_overlay_unfocused));
        bubbleView.setGravity(Gravity.CENTER);
        bubbleView.setMaxEms(20);
        bubbleView.setTextSize(15);
        bubbleView.setTextColor(Color.BLACK);
        String label = getActivity().getResources().getString(R.string.button_meeting_point);
        if (meetingPoint.getType() == 1) {
            label = getActivity().getResources().getString(R.string.button_overtaking_point);
        }
        String posLabel = meetingPoint.basePoint.name + " -> " + meetingPoint.endPoint.name;
        label = label + "\n" + posLabel + "\n" + getActivity().getResources().getString(R.string.info_ete_abr) + " " + FormatUtils.secondsToHMS(meetingPoint.time);
        bubbleView.setText(label);
        bubble = MapUtils.viewToBitmap(getActivity(), bubbleView);
        bubble.incrementRefCount();
        final SafeMarker safeMarker = new SafeMarker(new LatLong(meetingPoint.latitude, meetingPoint.longitude), bubble, 0, -bubble.getHeight() / 2);
        layerManager.getLayers().add(safeMarker);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layerManager.getLayers().remove(safeMarker);
            }
        }, 3000);
    }

    /**
     * Turns snapping off first so the next location update does not move the map away from the
     * point.
     */
    public void snapToMeetingOvertakePoint(MeetingPoint meetingPoint) {
        try {
            disableSnapToLocation(true);
            mapView.getModel().mapViewPosition.setCenter(new LatLong(meetingPoint.latitude, meetingPoint.longitude));
            showBubbleOnMeetingPoint(meetingPoint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the focus marker with a new one at the top of the layer list. It has no position
     * until a location update during routing moves it to the goal.
     */
    public void showFocusMarker() {
        hideFocusMarker();
        focusMarker = new SafeMarker(null, AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.focuspoint)), 0, 0);
        layerManager.getLayers().add(layerManager.getLayers().size(), focusMarker);

    }

    public void hideFocusMarker() {
        if (focusMarker != null) {
            if (layerManager.getLayers().indexOf(focusMarker) != -1) {
                layerManager.getLayers().remove(focusMarker);
                focusMarker = null;
            }
        }
    }

    /**
     * Changes visibility only while the line is on the map.
     */
    public void hideRoutingLine() {
        if (routingLine != null) {
            if (layerManager.getLayers().indexOf(routingLine) != -1) {
                if (routingLine.isVisible()) {
                    routingLine.setVisible(false);
                }
            }
        }
    }

    public void showRoutingLine() {
        if (routingLine != null) {
            if (layerManager.getLayers().indexOf(routingLine) != -1) {
                if (!routingLine.isVisible()) {
                    routingLine.setVisible(true);
                }
            }
        }
    }

    /**
     * Inflates the map menu. onOptionsItemSelected passes every item on to the default handling.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing here; search results act through the spinner's selection listener.
     */
    @Override
    public void onITripPoiClick(ITripPoi poi) {

    }

    /**
     * Takes the last rings off the map and starts a new list.
     */
    private void dropRingLayers() {

        Iterator<Layer> itemIterator = ringLayers.iterator();
        while (itemIterator.hasNext()) {
            Layer item = itemIterator.next();
            layerManager.getLayers().remove(item);
        }
        ringLayers.clear();
        ringLayers = null;
        ringLayers = new ArrayList<Layer>();
    }

    private void dropShapeLayers() {

        Iterator<Layer> itemIterator = proyShapes.iterator();
        while (itemIterator.hasNext()) {
            Layer item = itemIterator.next();
            layerManager.getLayers().remove(item);
        }

        proyShapes.clear();
        proyShapes = null;
        proyShapes = new ArrayList<Layer>();
    }


    /**
     * Public so that callers can remove the distance circles without drawing new ones.
     */
    public void dropCircleLayers() {

        Iterator<Layer> itemIterator = circleLayers.iterator();
        while (itemIterator.hasNext()) {
            Layer item = itemIterator.next();
            layerManager.getLayers().remove(item);
        }
        circleLayers.clear();
        circleLayers = null;
        circleLayers = new ArrayList<Layer>();
    }

    /**
     * Draws five circles with radii of 100 to 500 m around the point, replacing any earlier set.
     * Each is inserted at the self marker's index, so all of them lie below it.
     */
    public void drawCircleLayers(LatLong latLong) {
        dropCircleLayers();
        Paint circleOverlayStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        circleOverlayStroke.setColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));
        float density = getResources().getDisplayMetrics().density;
        circleOverlayStroke.setStrokeWidth(1 * density);
        circleOverlayStroke.setStyle(Style.STROKE);

        for (int i = 1; i <= 5; i++) {
            float radius = i * 100;
            Circle circle = new Circle(latLong, radius, null, circleOverlayStroke);
            circleLayers.add(circle);

            // Insert the circles below the self marker
            int selfIndex = layerManager.getLayers().indexOf(selfMarker);
            layerManager.getLayers().add(selfIndex, circle);
        }
    }

    /**
     * A negative angle turns the map so the given heading points up, around the view centre.
     * Example: heading 90 rotates the map by -90 degrees.
     */
    public void rotateMapView(float heading) {
        mapView.rotate(new Rotation(-heading, (float) (mapView.getWidth() * 0.5), (float) (mapView.getHeight() * 0.5)));
    }

    public void setMapCenter(LatLong latLong) {
        mapView.getModel().mapViewPosition.setCenter(latLong);
    }

    public LatLong getMapCenter() {
        return mapView.getModel().mapViewPosition.getCenter();
    }

    /**
     * Sets the number of grid columns from the informacion_size preference and the screen width in
     * dp, then sets the text to 90 % of the box size. Example: box size 32 on a 411 dp screen
     * gives 4 columns and text size 28. Sizes other than 24, 32 and 48 keep 10 columns.
     */
    private void cleanInfoBoxes() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(getActivity().getApplicationContext());
        Integer boxSize = preferences.getInt("informacion_size", 32);
        String boxesString = preferences.getString("informacion_set", "[\"position\", \"speed\", \"course\"]");
        Integer boxesInRow = 10;

        // Number of grid columns depends on the box size and the screen width in dp
        if (boxSize.equals(24)) {
            boxesInRow = 12;
            if (dpWidth <= 360) {
                boxesInRow = 4;
            } else if (dpWidth <= 600) {
                boxesInRow = 6;
            } else if (dpWidth <= 800) {
                boxesInRow = 8;
            } else if (dpWidth <= 1024) {
                boxesInRow = 10;
            } else {
                boxesInRow = 12;
            }
        } else if (boxSize.equals(32)) {
            boxesInRow = 10;
            if (dpWidth <= 360) {
                boxesInRow = 3;
            } else if (dpWidth <= 600) {
                boxesInRow = 4;
            } else if (dpWidth <= 800) {
                boxesInRow = 6;
            } else if (dpWidth <= 1024) {
                boxesInRow = 8;
            } else {
                boxesInRow = 10;
            }
        } else if (boxSize.equals(48)) {
            boxesInRow = 8;
            if (dpWidth <= 360) {
                boxesInRow = 2;
            } else if (dpWidth <= 600) {
                boxesInRow = 3;
            } else if (dpWidth <= 800) {
                boxesInRow = 4;
            } else if (dpWidth <= 1200) {
                boxesInRow = 6;
            } else if (dpWidth <= 1600) {
                boxesInRow = 8;
            } else {
                boxesInRow = 10;
            }
        }

        infoGrid.setLayoutManager(new GridLayoutManager(getContext(), boxesInRow));
        infoAdapter.setTextSize((int) (boxSize * 0.9));
    }
}
