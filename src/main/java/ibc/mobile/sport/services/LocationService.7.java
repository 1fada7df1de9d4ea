package ibc.mobile.sport.services;
import android.app.Service;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import ibc.mobile.sport.Interfaces.OnMarineListener;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.models.AisVesselModel;
import ibc.mobile.sport.models.SharedVesselModel;
import ibc.mobile.sport.parsers.NmeaLocationListener;
import ibc.mobile.sport.routing.RoutingPoint;
import ibc.mobile.sport.utils.GeoUtils;
import ibc.mobile.sport.utils.MapUtils;
import ibc.mobile.sport.viewmodels.DataViewModel;
import ibc.mobile.sport.viewmodels.PoisViewModel;
import ibc.mobile.sport.viewmodels.RoutesViewModel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import org.mapsforge.core.model.LatLong;

public class LocationService extends Service implements OnMarineListener, OnlineAisManager.OnlineAisListener,  NmeaLocationListener {

    /**
     * The lock is static so the static mmsi accessors and the instance accessors share one
     * monitor.
     */
    private final static Object lock = new Object();

    private Handler rouHandler;

    private DataViewModel dataViewModel;
    private RoutesViewModel routesViewModel;
    private PoisViewModel poisViewModel;

    private double latitude;
    private double longitude;
    private float bearing;
    private Queue<Float> bearingQueue;
    private Queue<Integer> headingQueue;
    private int heading;
    private float accuracy;
    private double speed;
    private double rot;
    private double rotp;
    private Date dateTime;
    private String latH;
    private String lonH;
    private String vesselName;
    private static Integer mmsi = Integer.valueOf(MMSI_NO_DISPONIBLE);
    private double[] dimensions;
    public ConcurrentHashMap<Integer, AisVesselModel> aisMap;
    public Map<String, SharedVesselModel> sharedMap;

    public Map<Integer, Integer> trackedMmsi;

    // Routing states related
    private List<RoutingPoint> routingList;
    /**
     * 511 means not yet set; handleRoutingUpdate fills it from the first goal bearing.
     */
    private double firstBearing;
    // The current routingList index
    private Integer currRouteIndex;
    // The routeId being followed
    private Integer routeId;
    // The wptId, if it is a direct routing...
    private Integer wptId;
    // 0 Routing es Route, 1 Routing es direct, -1 no routing
    private Integer routingType;

    public void setLongitude(double longitude) {
        synchronized(lock) {
            this.longitude = longitude;
        }
    }

    public double getLongitude() {
        synchronized(lock) {
            return longitude;
        }
    }

    public void setBearing(float bearing) {
        synchronized(lock) {
            this.bearing = bearing;
        }
    }

    public float getBearing() {
        synchronized(lock) {
            return bearing;
        }
    }

    public float getAvgBngQueue() {
        synchronized(lock) {
            float bng = 0f;
            for (Float item : bearingQueue)
                bng += item;
            return bng / bearingQueue.size();
        }
    }

    public float getAvgHdgQueue() {
        synchronized(lock) {
            float bng = 0f;
            if (headingQueue.size()>0) {
                for (Integer item : headingQueue)
                    bng += item;
                return bng / headingQueue.size();
            }
            // 511 is returned when no heading has been queued.
            return 511;
        }
    }

    public void setHeading(int heading){
        synchronized(lock) {
            this.heading = heading;
        }
    }

    public int getHeading() {
        synchronized(lock) {
            return heading;
        }
    }

    public void setAccuracy(float accuracy) {
        synchronized(lock) {
            this.accuracy = accuracy;
        }
    }

    public float getAccuracy() {
        synchronized(lock) {
            return accuracy;
        }
    }

    public void setSpeed(double speed) {
        synchronized(lock) {
            this.speed = speed;
        }
    }

    public double getSpeed() {
        synchronized(lock) {
            return speed;
        }
    }

    public static void setMmsi(int mms) {
        synchronized(lock) {
            LocationService.mmsi = mms;
        }
    }

    public static int getMmsi() {
        synchronized(lock) {
            return mmsi;
        }
    }
    public void setVesselName(String name){
        synchronized(lock) {
            this.vesselName = name;
        }
    }
    public String getVesselName(){
        synchronized(lock) {
            return this.vesselName;
        }
    }
    public void setRot(double rot) {
        synchronized(lock) {
            this.rot = rot;
        }
    }

    public double getRot() {
        synchronized(lock) {
            return rot;
        }
    }

    public void setRotP(double rotp) {
        synchronized(lock) {
            this.rotp = rotp;
        }
    }

    public double getRotP() {
        synchronized(lock) {
            return rotp;
        }
    }

    public void setDateTime(Date dateTime) {
        synchronized(lock) {
            this.dateTime = dateTime;
        }
    }

    public Date getDateTime() {
        synchronized(lock) {
            return dateTime;
        }
    }

    public void setLatH(String lh) {
        synchronized(lock) {
            this.latH = lh;
        }
    }

    public String getLatH() {
        synchronized(lock) {
            return latH;
        }
    }

    public void setLonH(String lh) {
        synchronized(lock) {
            this.lonH = lh;
        }
    }

    public String getLonH() {
        synchronized(lock) {
            return lonH;
        }
    }

    public void setDimensions(double[] dims) {
        synchronized(lock) {
            this.dimensions = dims;
        }
    }

    public double[] getDimensions() {
        synchronized(lock) {
            return dimensions;
        }
    }

    public Map<Integer, AisVesselModel> getAisMap() {
        return aisMap;
    }

    public Map<Integer, Integer> getTrackedMmsi() {
        return trackedMmsi;
    }

    public Map<String, SharedVesselModel> getSharedMap() {
        return sharedMap;
    }

    /**
     * Calcula la distancia entre dos puntos de un itinerario
     *
     */
    public double calcRouteSegmentDistance(Integer rouId, Integer firstWpt, Integer lastWpt) {
        // Obtener puntos
        Cursor cursor = getContentResolver().query(
                IbcProvider.ROUTEPOINT_URI,
                new String[]{"_id", "name", "latitude",
                        "longitude", "route_id"},
                "route_id = ?",
                new String[]{rouId.toString()},
                null);

        // No sort order is passed to the query, so rows come in the provider's default order.
        // Returns 0 when the query gives no cursor.
        double distTotal = 0.0;
        if (cursor != null){
            cursor.moveToFirst();
            LatLong prevLatLon = null;
            // order is true between the two end waypoints. It flips on each row whose id matches
            // either end, so the segment is summed whichever end comes first. For rows A, B, C, D
            // with ends B and D, the sum is |BC| + |CD|. If both ids are equal, the flag flips
            // once and summing runs to the last row. If neither id is found, the result is 0.
            boolean order = false;
            while (!cursor.isAfterLast()) {
                // Datos fila actual
                Integer id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                double lng =cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                // Sumar distancia si hay punto anterior y se está dentro del tramo.
                if (prevLatLon!=null && order) {
                    distTotal += MapUtils.distanceBetween(prevLatLon.latitude,
                            prevLatLon.longitude, lat, lng);
                }
                // alternar el tramo al pasar por uno de sus extremos
                if (id.equals(firstWpt) || id.equals(lastWpt)) {
                    order = !order;
                }
                // asignar actual a previo
                prevLatLon = new LatLong(lat, lng);
                // next
                cursor.moveToNext();
            }
            cursor.close();
        }
        return distTotal;
    }

    /**
     * Carga los puntos de una ruta como lista de navegación
     *
     */
    public void startRouting(final Integer rouId, final int type, final int direction) {
        // Loading runs on rouHandler's thread. The new routing state exists only after the posted
        // task has run, not when this method returns.
        rouHandler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                Integer routingStartIdx = 0;
                setRouteIndex(routingStartIdx);

                // Tipo 0: navegación por ruta
                if (type == 0) {
                    // Meeting points from earlier routing are cleared before the new route is
                    // loaded.
                    for (Map.Entry<Integer, AisVesselModel> entry : aisMap.entrySet()){
                        AisVesselModel aisVesselModel = entry.getValue();
                        aisVesselModel.meetingPoint = null;
                    }

                    // routingStartIdx is 0 here, which is also the routing type for a route.
                    setRoutingType(routingStartIdx);
                    // direction 0 reads points by ascending _id and direction 1 by descending _id.
                    // Any other value leaves cursor null and keeps the previous routingList.
                    if(direction ==0){
                        cursor = getContentResolver().query(
                                IbcProvider.ROUTEPOINT_URI,
                                new String[]{
                                        "_id",
                                        "name",
                                        "latitude",
                                        "longitude",
                                        "bearing_next",
                                        "bearing_prev",
                                        "distance_next",
                                        "span_length",
                                        "favourite",
                                        "highlighted"
                                },
                                "route_id = ?",
                                new String[]{rouId.toString()},
                                "_id");
                    } else if (direction == 1){
                        cursor = getContentResolver().query(
                                IbcProvider.ROUTEPOINT_URI,
                                new String[]{
                                        "_id",
                                        "name",
                                        "latitude",
                                        "longitude",
                                        "bearing_next",
                                        "bearing_prev",
                                        "distance_next",
                                        "span_length",
                                        "favourite",
                                        "highlighted"
                                },
                                "route_id = ?",
                                new String[]{rouId.toString()},
                                "_id DESC");
                    }
                    if (cursor != null){
                        routingList = new ArrayList<>();
                        int routeIdx = 0;
                        cursor.moveToFirst();
                        LatLong prevLatLon = null;
                        double prevDN = -1d;
                        while (!cursor.isAfterLast()) {
                            if(direction ==0){
                                routingList.add(
                                        new RoutingPoint(
                                                routeIdx,
                                                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                                new LatLong(
                                                        cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                                                        cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))),
                                                cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_next")),
                                                cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_prev")),
                                                cursor.getDouble(cursor.getColumnIndexOrThrow("distance_next")),
                                                cursor.getInt(cursor.getColumnIndexOrThrow("favourite"))==1,
                                                cursor.getInt(cursor.getColumnIndexOrThrow("highlighted"))==1,
                                                cursor.getInt(cursor.getColumnIndexOrThrow("_id"))));
                            } else {
                                // Sentido inverso: se recalculan distancias y se invierten los rumbos
                                double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                                double lng =cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                                // Each point is first stored with the distance from its
                                // predecessor. Its distanceNext is then overwritten with the
                                // distance to the following point once that row is read. For rows
                                // C, B, A: C gets -1 and then |CB|, B gets |CB| and then |BA|, and
                                // A keeps |BA|.
                                if (prevLatLon!=null){
                                    prevDN = MapUtils.distanceBetween(prevLatLon.latitude,prevLatLon.longitude, lat, lng);
                                    RoutingPoint rPoint = routingList.get(routingList.size() - 1);
                                    rPoint.distanceNext =  prevDN;
                                }
                                prevLatLon = new LatLong(lat, lng);
                                // Reading backwards swaps next and previous. The stored
                                // bearing_next becomes the incoming course, and both are reversed
                                // with invertCourse. -1 means no bearing and is kept as it is.
                                double prev = cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_next"));
                                double next =cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_prev"));
                                if (prev!=-1){
                                    prev = MapUtils.invertCourse(prev);
                                }
                                if (next!=-1){
                                    next = MapUtils.invertCourse(next);
                                }
                                routingList.add(
                                        new RoutingPoint(
                                                routeIdx,
                                                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                                new LatLong(
                                                        cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                                                        cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))),
                                                next,
                                                prev,
                                                prevDN,
                                                cursor.getInt(cursor.getColumnIndexOrThrow("favourite"))==1,
                                                cursor.getInt(cursor.getColumnIndexOrThrow("highlighted"))==1,
                                                cursor.getInt(cursor.getColumnIndexOrThrow("_id"))));
                            }
                            cursor.moveToNext();
                            // routeIdx equals the point's position in routingList.
                            // handleRoutingUpdate uses RoutingPoint.index both as the route index
                            // and as the start of its loops.
                            routeIdx += 1;
                        }
                        cursor.close();
                        // The route id is set last, after routingList is complete.
                        firstBearing = 511;
                        setRouteId(rouId);
                    }
                }
            }
        });
    }

    /**
     * Prepara la navegación directa hacia un punto
     *
     */
    public void startRoutingToPoint(final Integer wptIdx, final LatLong point) {
        rouHandler.post(new Runnable() {
            @Override
            public void run() {
                setRoutingType(1);
                Integer routingStartIdx = 0;
                setRouteIndex(routingStartIdx);
                routingList = new ArrayList<>();
                String tag = "NavToPoint";
                // A wptIdx of 0 means the target is not a stored waypoint, so the tag stays
                // "NavToPoint". Any other value takes the waypoint's name.
                if (!wptIdx.equals(routingStartIdx)) {
                    Cursor cursor = getContentResolver().query(
                            Uri.parse(IbcProvider.WAYPOINT_URI+"/"+String.valueOf(wptIdx)),
                            new String[]{
                                    "_id",
                                    "name"},
                            null,
                            null,
                            null);
                    cursor.moveToFirst();
                    tag = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    cursor.close();
                }
                // This is a one-point list, and handleRoutingUpdate always keeps a lone point as
                // the goal.
                routingList.add(new RoutingPoint(0, tag, point, -1d, -1d, 0d));
                firstBearing = 511;
                // Direct navigation has no route, so the route view model receives 0.
                setRouteId(null);
                setWptId(wptIdx);
            }
        });
    }

    public void stopRouting() {
        routingList.clear();
        setRouteId(null);
        setWptId(null);
        setRouteIndex(0);
        setRoutingType(-1);
        setOnlyFav(false);
        // 91, 181 and 511 are out-of-range values meaning "no goal". A distance of -1 and a
        // cross-track error of Integer.MAX_VALUE play the same role.
        setGoalLatitude(91);
        setGoalLongitude(181);
        firstBearing = 511D;
        setGoalBearing(511D);
        setGoalBearingNext(511D);
        setGoalDistance(-1);
        setGoalWpt("");
        setGoalXtk(Integer.MAX_VALUE);
        setTotalEte(0);
        setTotalEta(null);
        setNextEte(0);
        setNextEta(null);
        setFavEte(0);
        setFavEta(null);
        for (Map.Entry<Integer, AisVesselModel> entry : aisMap.entrySet()) {
            AisVesselModel vessel = entry.getValue();
            vessel.meetingPoint = null;
        }
        // Publishing an empty list clears the routing data in the view model.
        dataViewModel.setRoutingData(new ArrayList<>());
    }

    public boolean isRouting() {
        return getRoutingType() != -1;
    }

    // RouteId es el ID de la ruta en curso.
    public Integer getRouteId() {
        synchronized(lock) {
            return routeId;
        }
    }

    private void setRouteId(Integer routeId) {
        synchronized(lock) {
            this.routeId = routeId;
            // A null route id is published to the view model as 0.
            routesViewModel.setRoutingRoute(routeId != null ? routeId : 0);
        }
    }

    // WptId es el ID del punto Poi en caso de navegación directa a un POI.
    public Integer getWptId() {
        synchronized(lock) {
            return wptId;
        }
    }

    private void setWptId(Integer wptId) {
        synchronized(lock) {
            this.wptId = wptId;
            // A null waypoint id is published to the view model as 0.
            poisViewModel.setRoutingPoi(wptId != null ? wptId : 0);
        }
    }

    // Routing Type es 0 ruta, 1 punto directo, -1 sin navegación
    public Integer getRoutingType() {
        synchronized(lock) {
            return routingType;
        }
    }

    private void setRoutingType(Integer type) {
        synchronized(lock) {
            this.routingType = type;
        }
    }

    public Integer getRouteIndex() {
        synchronized(lock) {
            return currRouteIndex;
        }
    }

    private void setRouteIndex(Integer idx) {
        synchronized(lock) {
            this.currRouteIndex = idx;
        }
    }

    public void clearRoutingHighlighted(){
        for (RoutingPoint it : routingList) {
            it.setHighlighted(false);
        }
    }

    private void handleRoutingUpdate() {
        // Runs only while routing and once a position is known. 91 and 181 lie outside valid
        // latitude and longitude and stand for "no value".
        if (isRouting() && getLatitude() != 91 && getLongitude() != 181) {
            // 1. toma el WP más cercano en el itinerario a partir de la posición
            // actual.
            double minDist = Double.MAX_VALUE;
            int minDistIndex = -1;
            for (int i = 0; i < routingList.size(); i ++) {
                RoutingPoint rouEntry = routingList.get(i);
                double distWpt = MapUtils.distanceBetween(getLatitude(),
                        getLongitude(), rouEntry.point.latitude,
                        rouEntry.point.longitude);
                // i == 0 seeds the minimum with the first point, so minDistIndex is a valid index
                // whenever the list is not empty. Because the comparison is strict, a tie keeps
                // the earlier point.
                if (i==0 || distWpt<minDist){
                    minDist = distWpt;
                    minDistIndex = i;
                }
            }
            // 2. guarda este punto como el más cercano, y evalúa su
            // condición para saltar al siguiente.
            RoutingPoint rEntry = routingList.get(minDistIndex);
            Float b1 = -1f;
            Float b2 = -1f;
            boolean fulfill1 = false;
            boolean fulfill2 = false;
            // 3. evalúa la primera condición del punto más cercano.
            if (rEntry.condition > 0) {
                b1 = MapUtils.bearingBetween(rEntry.point.latitude,
                        rEntry.point.longitude, getLatitude(), getLongitude());
                // bearingBetween can be negative, so adding 360 brings it into the 0 to 360 range.
                // The offset from c1_coumin is then wrapped the same way. For example, -30 becomes
                // 330; with c1_coumin 350 the offset is -20, which becomes 340.
                if (b1 < 0) {
                    b1 = b1 + 360f;
                }
                double cou1 = b1 - rEntry.c1_coumin;
                if (cou1 < 0){
                    cou1 += 360f;
                }
                if (RoutingPoint.semiCourse(cou1) > 0) {
                    fulfill1 = true;
                }
            }
            // 4. Idem con la segunda condición.
            if (rEntry.condition2 > 0) {
                // The second condition is measured from buffPoint, not from the waypoint itself.
                b2 = MapUtils.bearingBetween(rEntry.buffPoint.latitude,
                        rEntry.buffPoint.longitude, getLatitude(), getLongitude());
                if (b2 < 0) {
                    b2 = b2 + 360;
                }
                double cou2 = b2 - rEntry.c2_coumin;
                if (cou2 < 0){
                    cou2 += 360f;
                }
                if (RoutingPoint.semiCourse(cou2) > 0) {
                    fulfill2 = true;
                }
            }
            RoutingPoint goalEntry;
            // The goal stays on the nearest point when it has no first condition, when it is the
            // only point, or when either of its conditions holds. Otherwise the goal moves on to
            // the point after it.
            if (rEntry.condition == 0 || routingList.size()==1
                    || (fulfill1 || fulfill2)){
                goalEntry = rEntry;
            } else {
                goalEntry = routingList.get(minDistIndex + 1);
            }
            // 5. obtiene coordenadas de este siguiente WP y rumbo al siguiente WP
            setGoalLatitude(goalEntry.point.latitude);
            setGoalLongitude(goalEntry.point.longitude);
            setGoalDistance(MapUtils.distanceBetween(getLatitude(),
                    getLongitude(),
                    getGoalLatitude(),
                    getGoalLongitude()));
            setGoalBearing(MapUtils.bearingBetween(getLatitude(),
                    getLongitude(),
                    getGoalLatitude(),
                    getGoalLongitude()));
            setGoalBearingNext(goalEntry.course);
            setGoalWpt(goalEntry.name);
            // The view model is told about the goal index only when it changes.
            if (getRouteIndex() != goalEntry.index) {
                dataViewModel.setGoalIndex(goalEntry.index);
            }
            setRouteIndex(goalEntry.index);
            // Si no hay primer rumbo... establece el primer rumbo de generación
            // de la ruta.
            if (firstBearing == 511){
                firstBearing = getGoalBearing();
            }
            // 6. rumbo de referencia para el error transversal
            double refC;
            // Cross-track error is measured against the goal's prevcourse when the goal has a
            // second condition. Otherwise it is measured against the bearing taken at the first
            // update after routing started.
            if (goalEntry.condition2 > 0){
                refC = goalEntry.prevcourse;
            } else {
                refC = firstBearing;
            }
            setGoalXtk(GeoUtils.xtk(getGoalDistance(), refC,getGoalBearing()));
            // 7. calcular ete_next y eta_next
            // horas hasta destino: distancia / (velocidad * 1852).
            double totalEte = getGoalDistance() / (getSpeed() * 1852);
            double farDistance = getGoalDistance();
            Calendar calend = Calendar.getInstance();
            calend.setTime(getDateTime());
            calend.add(Calendar.SECOND, (int) (totalEte * 3600));
            setNextEte(totalEte);
            setNextEta(calend.getTime());
            setFavEte(0);
            setFavEta(null);
            // Si no existen favoritos/activos, sólo calcula total de ete
            boolean existsSelecteds = false;
            // Walks from the goal to the end of the list, adding up distance and time. Each point
            // receives the totals from the current position to itself before its own distanceNext
            // is added.
            for (int i = getRouteIndex(); i<routingList.size(); i++) {
                RoutingPoint route = routingList.get(i);
                // Guarda distancia, ete y eta desde la posición actual hasta
                // este routingPoint.
                route.farDistance = farDistance;
                route.ete = totalEte;
                route.eta = calend.getTime();
                if (route.isHighlighted()) {
                    setFavEte(totalEte);
                    setFavEta(calend.getTime());
                }
                // si es favorito actualiza los totales
                if (route.isFavourite()) {
                    // Only the first favourite at or after the goal replaces the goal name and the
                    // next ETE. Every favourite overwrites the total, so the total ends at the
                    // last favourite.
                    if (!existsSelecteds) {
                        // El primero es nombre y ete del próximo activo
                        setGoalWpt(route.name);
                        setNextEte(totalEte);
                        setNextEta(calend.getTime());
                        existsSelecteds = true;
                    }
                    setTotalEte(totalEte);
                    setTotalEta(calend.getTime());
                }
                farDistance += route.distanceNext;
                // The last point's distanceNext is added to farDistance but never to the time, so
                // the ETE stops at the final point.
                if ( i + 1 < routingList.size()) {
                    totalEte += route.distanceNext / (getSpeed() * 1852);
                    calend.add(Calendar.SECOND, (int) ((route.distanceNext / (getSpeed() * 1852)) * 3600));
                    if (routingList.get(i + 1).isHighlighted()) {
                        setFavEte(totalEte);
                        setFavEta(calend.getTime());
                    }
                }
            }
            // With no favourites, the total covers the whole rest of the list.
            if (!existsSelecteds) {
                setTotalEte(totalEte);
                setTotalEta(calend.getTime());
            }
            updateRoutingData();
        }
    }

    private void updateRoutingData(){
        ArrayList<RoutingPoint> data = new ArrayList<>();
        if (isRouting()) {
            // Lists points from the current goal index onward; with onlyFav, only favourites are
            // included.
            if (isOnlyFav()) {
                for (int i = getRouteIndex(); i < getRoutingList().size(); i++) {
                    RoutingPoint rPoint = getRoutingList().get(i);
                    if (rPoint.isFavourite()) {
                        data.add(rPoint);
                    }
                }
            } else {
                for (int i = getRouteIndex(); i < getRoutingList().size(); i++) {
                    RoutingPoint rPoint = getRoutingList().get(i);
                    data.add(rPoint);
                }
            }
        }
        dataViewModel.setRoutingData(data);
    }
}
