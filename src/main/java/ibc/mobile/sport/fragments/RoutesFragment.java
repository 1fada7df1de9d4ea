/*
 * Lists stored routes from the content provider through a cursor loader, and installs route sets
 * from .geojson files in the app's Routes directory. The user can pick a file in a spinner or
 * accept an update dialog; either path enqueues a unique RoutesLoaderWorker job keyed by the file
 * path. The list re-queries when the shared RoutesViewModel reports an updated state or a change
 * of routing route. Tapping a row opens a popup menu built from that route's custom, showing and
 * routing status. Its items either update the provider directly or forward to the host activity
 * through OnRoutesFragmentListener. onCreate must run before onViewCreated, because the view setup
 * uses the database and view model that onCreate obtains.
 */
package ibc.mobile.sport.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import ibc.mobile.sport.ITripActivity;
import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.R;
import ibc.mobile.sport.adapters.FileAdapter;
import ibc.mobile.sport.adapters.RoutesAdapter;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.models.FileModel;
import ibc.mobile.sport.viewmodels.RoutesViewModel;
import ibc.mobile.sport.workers.RoutesLoaderWorker;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RoutesFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, RoutesAdapter.OnRoutesListener {

    /**
     * Loader ID shared by initLoader and every restartLoader call, so all of them address the same
     * cursor loader.
     */
    private static final int ROUTELOADER_ID = 2;
    /**
     * Readable database used for direct raw queries: the route count, the update check and the row
     * menu state. It sits alongside the provider-backed loader that feeds the list.
     */
    private SQLiteDatabase db;
    private RoutesViewModel routesViewModel;
    /**
     * Spinner entries: index 0 is always the placeholder prompt, followed by the .geojson files
     * found when the view was created.
     */
    private List<FileModel> gpxList;
    /**
     * Lets the routing-route observer ignore its first delivery. LiveData replays its current
     * value on subscribe, so without this flag the loader would restart right after initLoader.
     */
    private boolean firstOpen = true;

    private Spinner gpxSpinner;
    private RoutesAdapter routesAdapter;
    /**
     * Set in onAttach and cleared in onDetach. Every forwarding method checks it for null, so
     * those calls do nothing while detached.
     */
    public OnRoutesFragmentListener routesCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = IbcDatabaseHelper.getInstance(requireContext()).getReadableDatabase();
        ITripApplication application = (ITripApplication) requireActivity().getApplicationContext();
        // The application is used as the ViewModelStoreOwner, so this RoutesViewModel instance
        // outlives the fragment and is the same one other code obtains this way.
        this.routesViewModel = new ViewModelProvider(application, ((ITripApplication) application).getViewModelFactory()).get(RoutesViewModel.class);
    }

    public static RoutesFragment newInstance() {

        RoutesFragment fragment = new RoutesFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_routes, container, false);

        return rootView;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only point_ini is bound to nameView; the other projected columns reach the adapter
        // through the loader cursor.
        String[] uiBindFrom = {"point_ini"};
        int[] uiBindTo = {R.id.nameView};

        // Creamos el adapter para mostrar la set de Rutas
        routesAdapter = new RoutesAdapter(
                this,
                R.layout.fragment_track_list_item,
                null,
                uiBindFrom,
                uiBindTo,
                2);

        setListAdapter(routesAdapter);

        gpxSpinner = view.findViewById(R.id.gpxSpinner);

        gpxList = new ArrayList<>();

        // Placeholder at position 0 absorbs the spinner's automatic first selection.
        // onItemSelected recognises it by the "Seleccione" substring and installs nothing.
        gpxList.add(new FileModel("Seleccione un set de Rutas", "", Long.valueOf(0), Long.valueOf(0)));

        File gpxDir = new File(requireContext().getFilesDir() + "/Routes");

        File[] files = gpxDir.listFiles();

        // The Routes directory may not exist yet
        if (files != null) {
            for (File f : files) {
                // Takes the text after the last dot, e.g. "coast.geojson" gives "geojson". A name
                // with no dot yields the whole name, because lastIndexOf returns -1 and the
                // substring starts at 0.
                String extension = f.getName().substring(f.getName().lastIndexOf('.') + 1);
                if (extension.equals("geojson")) {
                    gpxList.add(new FileModel(f.getName(), f.getAbsolutePath(), f.length(), f.lastModified()));
                }
            }
        }

        ArrayAdapter<FileModel> gpxAdapter = new FileAdapter(requireActivity(), android.R.layout.simple_spinner_item, gpxList);
        gpxSpinner.setAdapter(gpxAdapter);

        gpxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                FileModel fileModel = (FileModel) gpxSpinner.getSelectedItem();

                if (fileModel.getName().indexOf("Seleccione") == -1) {
                    // The path is rebuilt from the Routes directory and the entry's name, not from
                    // the path stored in the FileModel.
                    File file = new File(requireActivity().getFilesDir() + "/Routes", fileModel.getName());
                    String filepath = file.getAbsolutePath();

                    // Removes only the last extension, e.g. "coast.geojson" becomes "coast". The
                    // update check in this method looks files up as set_name + ".geojson", so the
                    // two must agree.
                    String setName = fileModel.getName().replaceFirst("\\.[^.]+$", "");

                    installRouteSet(filepath, setName);
                    // Returning to the placeholder lets the same file be picked again, since the
                    // spinner only reports changes of selection. The resulting selection of index
                    // 0 is ignored by the check above.
                    gpxSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // initLoader reuses an existing loader with this ID, for example after view recreation,
        // instead of re-querying.
        getLoaderManager().initLoader(ROUTELOADER_ID, null, this);

        // Tied to the view lifecycle: the items exist only while the fragment is at least RESUMED
        // and are removed when the view is destroyed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu_routelist, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_route_remove_all) {
                    deleteAllRoutes();
                    return true;
                } else if (menuItem.getItemId() == R.id.action_set_routes) {
                    // Opening the spinner's dropdown reuses it as the file picker, as the
                    // empty-table check below also does.
                    gpxSpinner.performClick();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        routesViewModel.getRoutingRoute().observe(getViewLifecycleOwner(), rouRouteId -> {

            // After the first delivery, any non-null routing route id restarts the loader so the
            // rows reflect the navigation state.
            if (!firstOpen) {
                if (rouRouteId != null) {
                    System.out.println("RESTARTING LOADER BY ROUTING");
                    getLoaderManager().restartLoader(ROUTELOADER_ID, null, this);
                }
            } else {
                firstOpen = false;
            }

        });

        routesViewModel.getUpdatedState().observe(getViewLifecycleOwner(), state -> {
            if (state) {
                // Clearing the flag consumes the event, so a view created later does not restart
                // the loader again. The false value this re-delivers is ignored by the check
                // above.
                routesViewModel.setUpdatedState(false);
                restartLoader();
            }
        });

        // An aggregate with COUNT(*) always returns exactly one row, even on an empty table. A
        // count of 0 opens the file picker automatically; only cuenta is read.
        Cursor routeCursor = db.rawQuery("SELECT COUNT(*) as cuenta, " +
                "MAX(set_name) as set_name, " +
                "MAX(modified) as modified " +
                "FROM route;", null);

        if (routeCursor != null && routeCursor.moveToFirst()) {
            int rutas = routeCursor.getInt(routeCursor.getColumnIndexOrThrow("cuenta"));
            if (rutas == 0) {
                gpxSpinner.performClick();
            }
            routeCursor.close();
        }

        // One row per installed set, holding the latest modified value among its routes.
        Cursor routeCursor2 = db.rawQuery("SELECT set_name, MAX(modified) as modified FROM route GROUP BY set_name;", null);

        if (routeCursor2 != null && routeCursor2.moveToFirst()) {
            do {
                String setName = routeCursor2.getString(routeCursor2.getColumnIndexOrThrow("set_name"));
                long modified = routeCursor2.getLong(routeCursor2.getColumnIndexOrThrow("modified"));
                File f = new File(requireContext().getFilesDir() + "/Routes", setName + ".geojson");
                if (f.exists()) {
                    Date fileModified = new Date(f.lastModified());
                    Date dbModified = new Date(modified);
                    // A reinstall is offered only when the file's mtime is later than the set's
                    // stored modified value and the file is non-empty. For example, a file at 2000
                    // against a stored 1000 opens a dialog. modified is compared as epoch
                    // milliseconds, the unit of File.lastModified. Each outdated set gets its own
                    // dialog.
                    if (fileModified.compareTo(dbModified) > 0) {
                        if (f.length() > 0) {
                            showUpdateDialog(f.getAbsolutePath(), setName);
                        }
                    }
                }
            } while (routeCursor2.moveToNext());
        }
        if (routeCursor2 != null) {
            routeCursor2.close();
        }
    }

    private void showUpdateDialog(String filepath, String setName) {

        // Accepting reinstalls through the same worker path the spinner uses.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.title_available_updates)
                .setMessage(R.string.message_reinstall_route_set)
                .setIcon(R.drawable.ic_baseline_route_24)
                .setPositiveButton(R.string.button_accept, (dialog, which) -> installRouteSet(filepath, setName))
                .setNegativeButton(R.string.button_cancel, null);

        AlertDialog dialog = builder.create();
        // Button colours are set on show because getButton returns the buttons only once the
        // dialog's views exist.
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondary));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));
        });
        dialog.show();
    }

    private void installRouteSet(String filepath, String setName) {
        Data inputData = new Data.Builder()
                .putString("set_name", setName)
                .putString("filepath", filepath)
                .build();

        OneTimeWorkRequest loadTrackWork = new OneTimeWorkRequest.Builder(RoutesLoaderWorker.class)
                .setInputData(inputData)
                .build();

        // Work is unique per file path: a pending or running load of the same file is cancelled
        // and replaced, while loads of different files are independent.
        WorkManager.getInstance(requireContext()).cancelUniqueWork(filepath);
        WorkManager.getInstance(requireContext()).enqueueUniqueWork(filepath, ExistingWorkPolicy.REPLACE, loadTrackWork);

    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        ((ITripActivity) getActivity()).hideAisWindows();

        try {
            // The host activity must implement the listener; otherwise attaching fails at once
            // with a ClassCastException.
            routesCallback = (OnRoutesFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAntClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        routesCallback = null;
    }

    /**
     * Re-runs the provider query and replaces the list's cursor via onLoadFinished.
     */
    public void restartLoader() {
        getLoaderManager().restartLoader(ROUTELOADER_ID, null, this);
    }

    /**
     * Redraws rows from the current cursor without querying again.
     */
    public void refreshList() {
        routesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRoutesRowClick(final Integer routeId, View v) {

        PopupMenu popupMenu = new PopupMenu(requireContext(), v);
        popupMenu.getMenuInflater()
                .inflate(R.menu.menu_route_row, popupMenu.getMenu());
        popupMenu.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        Integer routingRoute = routesViewModel.getRoutingRoute().getValue();

        // Reads this route's flags to decide which menu items appear. If no row matches, every
        // item keeps its visibility from the menu XML.
        Cursor routeCursor = db.rawQuery("SELECT custom, set_name, showing FROM route WHERE _id = ?", new String[]{routeId.toString()});

        if (routeCursor.moveToFirst()) {
            Integer custom = routeCursor.getInt(routeCursor.getColumnIndexOrThrow("custom"));
            Integer showing = routeCursor.getInt(routeCursor.getColumnIndexOrThrow("showing"));
            String setName = routeCursor.getString(routeCursor.getColumnIndexOrThrow("set_name"));

            // Delete is offered only for custom routes, where custom is 1.
            if (custom.equals(1)) {
                popupMenu.getMenu().findItem(R.id.action_route_delete).setVisible(true);
            } else {
                popupMenu.getMenu().findItem(R.id.action_route_delete).setVisible(false);
            }

            if (showing == 1) {
                popupMenu.getMenu().findItem(R.id.action_route_show).setVisible(false);
                popupMenu.getMenu().findItem(R.id.action_route_hide).setVisible(true);
            } else {
                popupMenu.getMenu().findItem(R.id.action_route_show).setVisible(true);
                popupMenu.getMenu().findItem(R.id.action_route_hide).setVisible(false);
            }

            // Integer.equals compares values; when no route is being navigated, routingRoute is
            // null and the start item is shown.
            if (routeId.equals(routingRoute)) {
                popupMenu.getMenu().findItem(R.id.action_route_nav_ini).setVisible(false);
                popupMenu.getMenu().findItem(R.id.action_route_nav_stop).setVisible(true);
            } else {
                popupMenu.getMenu().findItem(R.id.action_route_nav_ini).setVisible(true);
                popupMenu.getMenu().findItem(R.id.action_route_nav_stop).setVisible(false);
            }

        }
        routeCursor.close();

        // Force the popup menu to show its icons
        try {
            // Reaches PopupMenu's private mPopup helper by reflection and calls its
            // setForceShowIcon(true). Any failure is printed and the menu shows without icons.
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceShowIcon = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceShowIcon.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        popupMenu.setOnMenuItemClickListener(item -> {

            if (item.getItemId() == R.id.action_route_go_to) {
                gotToRoute(routeId);
                return true;
            } else if (item.getItemId() == R.id.action_route_show) {
                showRoute(routeId);
                return true;
            } else if (item.getItemId() == R.id.action_route_hide) {
                hideRoute(routeId);
                return true;
            } else if (item.getItemId() == R.id.action_route_nav_ini) {
                iniNavRoute(routeId);
                return true;
            } else if (item.getItemId() == R.id.action_route_nav_stop) {
                stopNav();
                return true;
            } else if (item.getItemId() == R.id.action_route_share) {
                // The route's whole set is shared (ITripActivity observes shareData)
                Cursor setCursor = db.rawQuery("SELECT set_name FROM route WHERE _id = ?", new String[]{routeId.toString()});
                if (setCursor.moveToFirst()) routesViewModel.setShareData(setCursor.getString(0));
                setCursor.close();
                return true;
            } else if (item.getItemId() == R.id.action_route_delete) {
                // Navigation is ended before every delete, even when the deleted route is not the
                // one being navigated.
                stopNav();
                deleteRoute(routeId);
                return true;
            }

            return false;

        });

        popupMenu.show();

    }

    private void gotToRoute(Integer routeId) {
        if (routesCallback != null) {
            routesCallback.onRouteGoTo(routeId);
        }
    }

    /**
     * Sets showing to 1 for this route through the provider URI ROUTE_URI/<id>.
     */
    public void showRoute(Integer routeId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("showing", 1);
        requireContext()
                .getContentResolver()
                .update(
                        Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId.toString()),
                        contentValues,
                        null,
                        null);
    }

    /**
     * Sets showing to 0 for this route through the same per-route provider URI.
     */
    public void hideRoute(Integer routeId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("showing", 0);

        requireContext()
                .getContentResolver()
                .update(
                        Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId.toString()),
                        contentValues,
                        null,
                        null);
    }

    /**
     * Asks for a direction before starting navigation: ascView passes 0 and descView passes 1 to
     * onRouteNavIni. Nothing happens when detached.
     */
    public void iniNavRoute(Integer routeId) {

        if (routesCallback != null) {

            View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.nav_direction_dialog, null);

            TextView ascView = dialogView.findViewById(R.id.ascView);
            TextView descView = dialogView.findViewById(R.id.descView);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.label_nav_direction)
                    .setView(dialogView)
                    .setIcon(R.drawable.baseline_navigation_24);

            AlertDialog alertDialog = alertDialogBuilder.create();

            ascView.setOnClickListener(v -> {
                routesCallback.onRouteNavIni(routeId, 0);
                alertDialog.dismiss();
            });

            descView.setOnClickListener(v -> {
                routesCallback.onRouteNavIni(routeId, 1);
                alertDialog.dismiss();
            });

            alertDialog.show();

        }

    }

    public void stopNav() {

        if (routesCallback != null) {
            routesCallback.onRouteNavEnd();
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Columns the adapter and its binding rely on; rows are sorted by _id, highest first.
        String[] projection = {
                "_id",
                "name",
                "set_name",
                "point_ini",
                "point_end",
                "length",
                "stamp_ini",
                "stamp_end",
                "showing"
        };

        return new CursorLoader(
                requireContext(),
                IbcProvider.ROUTE_URI,
                projection,
                null,
                null,
                "_id DESC");

    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {

        // The loader owns the cursor; onLoaderReset detaches it by swapping in null.
        routesAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

        routesAdapter.swapCursor(null);

    }

    private void deleteAllRoutes() {
        if (routesCallback != null) {
            routesCallback.onRouteDeleteAll();
        }
    }

    /**
     * The id is narrowed to int for the listener.
     */
    private void deleteRoute(long id) {
        if (routesCallback != null) {
            routesCallback.onRouteDelete((int) id);
        }
    }

    /**
     * Contract the host activity implements. It receives row actions, delete-all and navigation
     * start/stop; direction is 0 or 1 as set in iniNavRoute.
     */
    public interface OnRoutesFragmentListener {

        void onRouteDelete(int id);

        void onRouteDeleteAll();

        void onRouteGoTo(Integer routeId);

        void onRouteNavIni(int routeId, int direction);

        void onRouteNavEnd();

    }

}
