/*
 * Shared names for the content provider authority, table names, URI path segments and storage
 * folders. Most folders sit under APP_FOLDER in the public Documents directory. The cache, temp
 * and download folders use the application's own directories.
 */
package ibc.mobile.sport.utils;

import android.os.Environment;

import ibc.mobile.sport.ITripApplication;

public class Constants {

    /**
     * Provider authority string; the URI segments below each begin with a slash.
     */
    public static final String AUTHORITY = "ibc.mobile.sport.provider.Ibc";

    // TABLE NAME CONSTANTS
    public static final String MAP_TABLE_NAME	        	= "map";
    public static final String TILEMAP_TABLE_NAME	        = "tilemap";
    public static final String AISVESSEL_TABLE_NAME	        = "aisvessel";
    public static final String TRACK_TABLE_NAME	        	= "track";
    public static final String TRACKPOINT_TABLE_NAME	    = "trackpoint";
    public static final String ROUTE_TABLE_NAME		        = "route";
    public static final String WAYPOINT_TABLE_NAME	        = "waypoint";
    public static final String ROUTEPOINT_TABLE_NAME	    = "routepoint";
    public static final String PHOTO_TABLE_NAME	            = "photo";
    public static final String AISRAW_TABLE_NAME	        = "aisraw";


    /**
     * Name for the joined track and trackpoint view or query, kept apart from the plain table
     * names.
     */
    public static final String TRACK_TRACKPOINT_JOIN_NAME	= "track_trackpoint";


    // URI SEGMENT CONSTANTS
    public static final String MAPS	                = "/maps";
    public static final String TILEMAPS	            = "/tilemaps";
    public static final String AISVESSELS	        = "/aisvessels";
    public static final String TRACKS	            = "/tracks";
    public static final String TRACKPOINTS	        = "/trackpoints";
    public static final String ROUTES	            = "/routes";
    public static final String WAYPOINTS	        = "/waypoints";
    public static final String ROUTEPOINTS	        = "/routepoints";
    public static final String PHOTOS	            = "/photos";
    public static final String AISRAWS	            = "/aisraws";



    public static final String APP_FOLDER_NAME                       = "iSport1.0";
    /**
     * Built once, when Constants is first loaded, from the public Documents directory plus
     * APP_FOLDER_NAME.
     */
    public static final String APP_FOLDER                           =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + Constants.APP_FOLDER_NAME;
    /**
     * Also evaluated at class load, so the first access to Constants needs ITripApplication's
     * context to be available. This folder is app-specific external storage, not under APP_FOLDER.
     */
    public static final String TILE_CACHE_FOLDER                    =  ITripApplication.getAppContext().getExternalFilesDir(null) + "/TileCache";
    public static final String MAPS_FOLDER                          =  Constants.APP_FOLDER + "/Maps";
    /**
     * A key name, not a folder.
     */
    public static final String MAP_DOWNLOAD_ID                      =  "downloadId";
    public static final String TILESTORES_FOLDER                       =  Constants.APP_FOLDER + "/TileStores";
    public static final String AIS_FOLDER                           =  Constants.APP_FOLDER + "/Ais";
    /**
     * Nested under MAPS_FOLDER, as is COUNTRIES_FOLDER.
     */
    public static final String NAUTIC_FOLDER                        =  Constants.MAPS_FOLDER + "/Nautic";
    public static final String ROUTES_FOLDER                        =  Constants.APP_FOLDER + "/Routes";
    public static final String ICONS_FOLDER                         =  Constants.APP_FOLDER + "/Icons";
    public static final String COUNTRIES_FOLDER                     =  Constants.MAPS_FOLDER + "/Countries";
    public static final String PICTURES_FOLDER                      =  Constants.APP_FOLDER + "/Pictures";
    /**
     * The picture subfolders all hang off PICTURES_FOLDER.
     */
    public static final String THUMBS_FOLDER                        =  Constants.PICTURES_FOLDER + "/Thumbs";
    public static final String CAPTURES_FOLDER                      =  Constants.PICTURES_FOLDER + "/Captures";
    public static final String PHOTOS_FOLDER                        =  Constants.PICTURES_FOLDER + "/Photos";
    public static final String KML_FOLDER                           =  Constants.APP_FOLDER + "/Kml";
    /**
     * Internal app storage, also resolved at class load.
     */
    public static final String TMP_FOLDER                           =  ITripApplication.getAppContext().getFilesDir() + "/Temp";
    /**
     * Uses the internal files directory, with Environment's downloads name only as the subfolder
     * name, not the public Downloads folder.
     */
    public static final String DOWNLOADS_FOLDER                     =  ITripApplication.getAppContext().getFilesDir() + "/" + Environment.DIRECTORY_DOWNLOADS;
    public static final String IMPORTS_FOLDER                       =  Constants.APP_FOLDER + "/Imports";

    public static final String DOCS_FOLDER                          =  Constants.APP_FOLDER + "/Docs";
}
