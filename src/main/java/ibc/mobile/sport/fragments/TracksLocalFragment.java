/*
 * Shows the locally stored tracks in a list, filled by a cursor loader that queries the track
 * content URI with the newest first, and turns row taps and toolbar menu choices into actions.
 * Per-track actions are passed to the host activity through OnTracksLocalFragmentListener. The
 * host must implement it: the field is set in onAttach and cleared in onDetach, and each
 * forwarding method skips the call while the field is null. The user's email is read once from
 * preferences in onCreate. For each row, it decides whether the track counts as the user's own,
 * and so which popup items appear. Bulk backup updates the database directly and then queues one
 * send worker.
 */
package ibc.mobile.sport.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import ibc.mobile.sport.ITripActivity;
import ibc.mobile.sport.R;
import ibc.mobile.sport.adapters.TracksLocalAdapter;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.dialogs.TrackNameDialogFragment;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.workers.TracksSendWorker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TracksLocalFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        TracksLocalAdapter.OnTracksLocalListener {

    /**
     * The same id is used by initLoader and restartLoader, so a restart replaces this loader's
     * query instead of starting a second loader.
     */
    private static final int TRACKLOADER_ID = 2;
    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";
    private static final String EMAIL = "email";
    /**
     * Readable handle opened in onCreate and used for the single-row lookup behind each row popup.
     */
    private SQLiteDatabase db;
    private TracksLocalAdapter tracksAdapter;
    private static final String TRACK_RENAME_DIALOG_TAG = "fragment_rename_track_dialog";
    /**
     * Compared with each track's owner column. onCreate replaces it with the stored preference, or
     * with the same default when the key is absent.
     */
    private String selfEmail = "noowner@tracker.example";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get database
        db = IbcDatabaseHelper.getInstance(requireContext()).getReadableDatabase();

        SharedPreferences mainPrefs = requireContext()
                .getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE);
        PreferencesFacade appPrefs = new AndroidPreferences(mainPrefs);
        selfEmail = appPrefs.getString(EMAIL, "noowner@tracker.example");
    }

    public static TracksLocalFragment newInstance() {
        TracksLocalFragment fragment = new TracksLocalFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_tracks_local, container, false);
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        String[] from = {"stamp_ini",};
        int[] to = {R.id.nameView,};

        // The adapter starts with no cursor. Rows appear once onLoadFinished swaps one in, and the
        // stamp_ini column is mapped to nameView.
        tracksAdapter = new TracksLocalAdapter(this, selfEmail,
                R.layout.fragment_track_list_item,
                null,
                from, to, 2);

        setListAdapter(tracksAdapter);
        // initLoader reuses a loader that already exists with this id, for example after a
        // configuration change, instead of querying again.
        getLoaderManager().initLoader(TRACKLOADER_ID, null, this);

        // The provider is bound to the view lifecycle with RESUMED. Its toolbar items are present
        // only while this fragment is resumed and are removed when its view is destroyed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu_tracklist, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_track_remove_all) {
                    deleteAllTracks();
                    return true;
                }
                if (menuItem.getItemId() == R.id.action_backup_all_tracks) {
                    backupAllTracks();
                    return true;
                }
                // Returning false leaves items not handled here to other menu providers or to the
                // activity.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Position 0 is the newest track because the loader sorts by _id descending.
     */
    public void scrollToTop() {
        ListView listView = getListView();
        if (listView != null) {
            listView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // hide ais windows
        ((ITripActivity) getActivity()).hideAisWindows();

        try {
            // If the host does not implement the listener, the cast throws and is rethrown with a
            // message naming the activity.
            tracksLocalCallback = (OnTracksLocalFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAntClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        tracksLocalCallback = null;
    }

    /**
     * Discards the current results and runs the track query again, so callers get a fresh cursor
     * after the table has changed.
     */
    public void restartLoader() {
        getLoaderManager().restartLoader(TRACKLOADER_ID, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {

        // CursorAdapter needs a column named _id, so it is in the projection alongside the track
        // fields.
        String[] projection = new String[]{
                "_id", "name", "stamp_ini", "stamp_end", "length",
                "showing", "owner", "backup_id", "scope"};

        // There is no selection, so every track is listed whatever its owner. The highest _id
        // comes first.
        return new CursorLoader(
                getActivity(),
                IbcProvider.TRACK_URI,
                projection, null, null, "_id DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the previous cursor. The CursorLoader owns its cursors and
        // closes them itself.
        tracksAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        tracksAdapter.swapCursor(null);
    }

    private void gotToTrack(Integer id) {
        if (tracksLocalCallback != null)
            tracksLocalCallback.onTrackGoTo(id);
    }

    public void showTrack(Integer id) {
        if (tracksLocalCallback != null)
            tracksLocalCallback.onTrackShow(id);
    }

    public void hideTrack(Integer id) {
        if (tracksLocalCallback != null)
            tracksLocalCallback.onTrackHide(id);
    }

    @Override
    public void onTrackRowClick(final Integer id, View view) {

        // The popup is anchored to the tapped row's view.
        PopupMenu popupMenu = new PopupMenu(requireContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_track_row, popupMenu.getMenu());
        popupMenu.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // Reads the row fresh from the database instead of from the adapter cursor. The id is
        // passed as a bound argument.
        Cursor cursor = db.rawQuery(
                "SELECT owner, scope, backup_id, showing FROM track WHERE _id = ?",
                new String[]{id.toString()});

        try {
        // If no row matches, the popup keeps the item visibility declared in the menu resource.
        if (cursor.moveToFirst()) {

            Integer showing = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
            String owner = cursor.getString(cursor.getColumnIndexOrThrow("owner"));
            Integer backupId = cursor.getInt(cursor.getColumnIndexOrThrow("backup_id"));

            // Backup is hidden for tracks owned by someone else or already backed up. For example,
            // an own track with backup_id 0 keeps Backup, while backup_id 17 hides it.
            if (!selfEmail.equals(owner) || backupId > 0) {
                popupMenu.getMenu().findItem(R.id.action_track_backup).setVisible(false);
            }

            // Rename is offered only for the user's own tracks.
            if (!selfEmail.equals(owner)) {
                popupMenu.getMenu().findItem(R.id.action_track_edit).setVisible(false);
            }

            // Exactly one of Show and Hide is visible. Any showing value other than 1 counts as
            // hidden, so Show is offered.
            if (showing == 1) {
                popupMenu.getMenu().findItem(R.id.action_track_show).setVisible(false);
                popupMenu.getMenu().findItem(R.id.action_track_hide).setVisible(true);
            }
            else {
                popupMenu.getMenu().findItem(R.id.action_track_show).setVisible(true);
                popupMenu.getMenu().findItem(R.id.action_track_hide).setVisible(false);
            }
        }
        } finally {
            // Closing in finally also releases the cursor when getColumnIndexOrThrow throws.
            cursor.close();
        }

        // force the popup menu to show its icons
        try {
            // Uses reflection to find PopupMenu's private mPopup field and call
            // setForceShowIcon(true) on the helper it holds. If the field is not found, the loop
            // ends with no effect. Any reflective failure is only printed, and the menu still
            // opens, just without icons.
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceShowIcon = classPopupHelper.getMethod(
                            "setForceShowIcon", Boolean.TYPE);
                    setForceShowIcon.invoke(menuPopupHelper, true);
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Each item runs one action for the captured track id. Items not listed here return false.
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_track_go_to) {
                gotToTrack(id);
                return true;
            }
            if (item.getItemId() == R.id.action_track_show) {
                showTrack(id);
                return true;
            }
            if (item.getItemId() == R.id.action_track_hide) {
                hideTrack(id);
                return true;
            }
            if (item.getItemId() == R.id.action_track_edit) {
                editTrack(id);
                return true;
            }
            if (item.getItemId() == R.id.action_track_backup) {
                backupTrack(id);
                return true;
            }
            if (item.getItemId() == R.id.action_track_share) {
                shareTrack(id);
                return true;
            }
            if (item.getItemId() == R.id.action_track_delete) {
                deleteTrack(id);
                return true;
            }
            return false;
        });
        popupMenu.show();
    }

    private void editTrack(int id) {

        // Rename dialog shown through the activity's fragment manager under a fixed tag.
        DialogFragment newFragment = TrackNameDialogFragment.newInstance(id);
        newFragment.show(getActivity().getSupportFragmentManager(),
                TRACK_RENAME_DIALOG_TAG);
    }

    private void deleteTrack(long id) {
        if (tracksLocalCallback != null)
            tracksLocalCallback.onTrackDelete((int) id);
    }

    private void shareTrack(long id) {
        if (tracksLocalCallback != null)
            tracksLocalCallback.onTrackLocalShare((int) id);
    }

    private void backupTrack(long id) {

        // Nothing is shown while detached. The callback is read again when Accept is pressed.
        if (tracksLocalCallback != null) {

            // inflate dialog view with privacy options
            View dialogView = LayoutInflater.from(requireContext()).inflate(
                    R.layout.dialog_privacy_option, null);

            RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);

            // create dialog box
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.message_backup)
                    .setView(dialogView)
                    .setIcon(R.drawable.baseline_backup_24)
                    .setPositiveButton(R.string.button_accept, (dialog, which) -> {
                        // Scope becomes 1 only when radioPublic is checked. Any other choice,
                        // including none checked (-1), keeps 0. For example, choosing radioPublic
                        // calls onTrackBackup(id, 1).
                        int selectedId = radioGroup.getCheckedRadioButtonId();
                        int scope = 0;
                        if (selectedId == R.id.radioPublic) {
                            scope = 1;
                        }
                        tracksLocalCallback.onTrackBackup((int) id, scope);
                    })
                    .setNegativeButton(R.string.button_cancel, null);

            // create and show dialog box
            AlertDialog dialog = builder.create();
            // The buttons are recoloured in the show listener because AlertDialog creates its
            // buttons only when the dialog is shown.
            dialog.setOnShowListener(dialogInterface -> {
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setTextColor(ContextCompat.getColor(
                        requireContext(),
                        R.color.colorSecondary));
                Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setTextColor(ContextCompat.getColor(
                        requireContext(),
                        R.color.colorOnSecondary));
            });
            dialog.show();
        }
    }

    private void deleteAllTracks() {
        if (tracksLocalCallback != null)
            tracksLocalCallback.onTrackDeleteAll();
    }

    private void backupAllTracks() {

        // inflate custom AlertDialog layout
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_backup_all_msg, null);

        TextView ownerView = dialogView.findViewById(R.id.ownerView);
        // Shows the email whose tracks the bulk backup will affect.
        ownerView.setText(selfEmail);

        // create dialog box
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.menu_backup_all)
                .setView(dialogView)
                .setIcon(R.drawable.baseline_backup_24)
                .setPositiveButton(R.string.button_accept, (dialog, which) -> {
                    try {
                        SQLiteDatabase db = IbcDatabaseHelper.getInstance(requireContext()).getWritableDatabase();
                        // Touches only the user's own tracks that were never backed up (backup_id
                        // 0). A negative scope is raised to 0, and the next statement changes sync
                        // from 0 to 1. For example, an own track with scope -1, sync 0 and
                        // backup_id 0 ends with scope 0 and sync 1.
                        db.execSQL("UPDATE track SET scope = ? WHERE owner = ? AND scope < ? AND backup_id = ?;",
                                new String[]{"0", selfEmail, "0", "0"});
                        db.execSQL("UPDATE track SET sync = ? WHERE owner = ? AND sync = ? AND backup_id = ?;",
                                new String[]{"1", selfEmail, "0", "0"});

                        // Runs only after both updates succeed. If the second update throws, the
                        // first stays applied, the worker is not queued, and the error is only
                        // printed.
                        callSendTracksWorker();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null);

        // create and show dialog box
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setTextColor(ContextCompat.getColor(
                    requireContext(),
                    R.color.colorSecondary));
            Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelButton.setTextColor(ContextCompat.getColor(
                    requireContext(),
                    R.color.colorOnSecondary));
        });
        dialog.show();
    }

    /**
     * Cancels any work under the tag, then enqueues with REPLACE, so at most one send job is
     * pending under this name.
     */
    private void callSendTracksWorker() {

        // build track service work request
        OneTimeWorkRequest tasksRequest = new OneTimeWorkRequest.Builder(TracksSendWorker.class).build();
        String tracksTag = "tracks_send_work";

        // make sure there is only one worker scheduled
        WorkManager.getInstance(requireContext()).cancelUniqueWork(tracksTag);

        // then enqueue the work request
        WorkManager.getInstance(requireContext())
                .enqueueUniqueWork(tracksTag, ExistingWorkPolicy.REPLACE, tasksRequest);
    }

    // for communication with parent activity
    public interface OnTracksLocalFragmentListener {
        /**
         * Implemented by the host activity. Every id is a track _id taken from the list.
         */
        void onTrackGoTo(Integer id);
        void onTrackDelete(int id);
        void onTrackDeleteAll();
        void onTrackBackup(int id, int scope);
        void onTrackLocalShare(int id);
        void onTrackShow(Integer id);
        void onTrackHide(Integer id);
    }
    /**
     * Set in onAttach and null after onDetach. Each forwarding method and the backup dialog check
     * it before calling.
     */
    public OnTracksLocalFragmentListener tracksLocalCallback;
}
