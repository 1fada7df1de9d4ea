/*
 * Lists the locally stored waypoints, newest first, and lets the user go to, show, hide, edit,
 * navigate to, share, delete or back them up. A CursorLoader queries the waypoint table through
 * the content provider and feeds the list adapter; row taps return through the adapter listener
 * and open a popup built from that row's current database values. Map, navigation and share
 * actions are forwarded to the host activity through the listener interface. Deletes and backup
 * flags are written to the database directly, followed by a loader restart or a queued background
 * send job.
 */
package ibc.mobile.sport.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import ibc.mobile.sport.ITripActivity;
import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.R;
import ibc.mobile.sport.adapters.PoisLocalAdapter;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.viewmodels.PoisViewModel;
import ibc.mobile.sport.workers.PoisSendWorker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Acts as its own loader callback, so the cursor for the list arrives in onLoadFinished, and as
 * the adapter's row listener, so row taps reach onPoiRowClick.
 */
public class PoisLocalFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		PoisLocalAdapter.OnPoisLocalListener {

	/**
	 * Loader id passed to both initLoader and restartLoader, so every reload replaces the same
	 * loader instead of creating a second one.
	 */
	private static final int WAYPOINTLOADER_ID = 3;
	private final static String EMAIL = "email";
	private final static String ITRIP_VALID_PREFS = "iTripValidPrefs";

	private static final String TRACK_RENAME_DIALOG_TAG = "fragment_rename_track_dialog";

	/**
	 * Opened once in onCreate from the shared database helper; used for the per-row lookup in the
	 * popup and for single and multi-row deletes.
	 */
	private SQLiteDatabase db;
	/**
	 * Current user's identity read from preferences in onCreate; compared with each row's owner to
	 * decide whether backup is offered, and used as the owner filter when backing up everything.
	 */
	private String selfEmail = "noowner@sample.example";

	/**
	 * Implemented by the host activity, which carries out map display, navigation and sharing; ids
	 * are waypoint _id values from the table.
	 */
	public interface OnPoisLocalFragmentListener {
		void onPoiGoTo(Integer poiId);
		void onPoiShow(Integer poiId);
		void onPoiHide(Integer poiId);
		void onPoiNavIni(Integer poiId);
		void onPoiNavEnd();
		void onPoisLocalShare(int[] poiIds);
	}

	private PoisViewModel poisViewModel;
	public OnPoisLocalFragmentListener poisLocalCallback;
	private PoisLocalAdapter poisAdapter;
	/**
	 * Lets the routing observer tell the value delivered on first subscription apart from later
	 * changes.
	 */
	private boolean firstOpen = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = IbcDatabaseHelper.getInstance(requireContext()).getReadableDatabase();
		SharedPreferences prefs = requireContext().getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE);
		selfEmail = new AndroidPreferences(prefs).getString(EMAIL, "noowner@sample.example");

		ITripApplication app = (ITripApplication) requireActivity().getApplicationContext();
		// The application is passed as the ViewModelStoreOwner, so this PoisViewModel is scoped to
		// the whole app rather than to this fragment; the routing waypoint it holds is shared with
		// any other screen using the same factory.
		poisViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(PoisViewModel.class);
	}

	public static PoisLocalFragment newInstance(){
		PoisLocalFragment fragment = new PoisLocalFragment();
		return fragment;
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.fragment_pois_local, container, false);
		return v;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		String[] from = new String[] {
				"stamp"
		};
		int[] to = new int[] {
				R.id.nameView
		};

		// Binds the stamp column to the row's name view; the adapter starts with no cursor and
		// gets one once the loader delivers. The current user's identity is passed in along with
		// this fragment as the row listener.
		poisAdapter = new PoisLocalAdapter(this, selfEmail, R.layout.fragment_waypoint_list_item, null, from, to, 2);
		setListAdapter(poisAdapter);
		// initLoader reuses an existing loader with this id after a configuration change instead
		// of querying again.
		getLoaderManager().initLoader(WAYPOINTLOADER_ID, null, this);

		// Tied to the view lifecycle at RESUMED, so the list's share, backup-all and delete items
		// are in the activity menu only while this fragment is resumed, and are removed when its
		// view is destroyed.
		requireActivity().addMenuProvider(new MenuProvider() {

			@Override
			public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
				menuInflater.inflate(R.menu.menu_waypointlist, menu);
			}
			@Override
			public boolean onMenuItemSelected(@NonNull MenuItem item) {
				if (item.getItemId() == R.id.action_share_selected_pois) {
					shareSelectedPois();
					return true;
				}
				else if (item.getItemId() == R.id.action_backup_all_pois) {
					backupAllPois();
					return true;
				}
				else if (item.getItemId() == R.id.action_delete_selected_pois) {
					deleteSelectedPois();
					return true;
				}
				return false;
			}
		}, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

		poisViewModel.getRoutingPoi().observe(getViewLifecycleOwner(), rouPoiId -> {
			// The first emission only delivers the current value; skip it
			if (firstOpen) {
				firstOpen = false;
			}
			else {
				// A cleared routing value (null) does not reload; a new routing waypoint restarts
				// the loader so rows reflect the change.
				if (rouPoiId != null) {
					System.out.println("RESTARTING LOADER BY ROUTING");
					getLoaderManager().restartLoader(WAYPOINTLOADER_ID, null, this);
				}
			}
		});
	}

	@Override
	public void onAttach(@NonNull Activity activity) {
		super.onAttach(activity);
		((ITripActivity) getActivity()).hideAisWindows();
		try {
			poisLocalCallback = (OnPoisLocalFragmentListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnAntClickListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that the null checks in the forwarding methods stop calls from reaching an
		// activity this fragment no longer belongs to.
		poisLocalCallback = null;
	}

	/**
	 * Checked ids are cleared before reloading so the selection cannot keep ids of rows that were
	 * just deleted.
	 */
	public void restartLoader() {
		((PoisLocalAdapter)getListAdapter()).clearCheckedIds();
		getLoaderManager().restartLoader(WAYPOINTLOADER_ID, null, this);
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
		String[] projection = new String[]{
				"_id",
				"icon",
				"name",
				"stamp",
				"latitude",
				"longitude",
				"notes",
				"showing",
				"owner",
				"backup_id",
				"scope"
		};
		// No selection, so every waypoint row is loaded; ordering by _id DESC puts the highest,
		// most recently inserted ids at the top.
		return new CursorLoader(
				getActivity(),
				IbcProvider.WAYPOINT_URI,
				projection,
				null,
				null,
				"_id DESC");
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		// The loader owns the cursor it delivers, so it is swapped into the adapter rather than
		// closed here.
		poisAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		// Drops the adapter's cursor before the loader releases it, so the list stops reading from
		// it.
		poisAdapter.swapCursor(null);
	}

	private void gotToPoi(Integer poiId) {
		if (poisLocalCallback != null)
			poisLocalCallback.onPoiGoTo(poiId);
	}

	public void showPoi(Integer poiId) {
		if (poisLocalCallback != null)
			poisLocalCallback.onPoiShow(poiId);
	}

	public void hidePoi(Integer poiId) {
		if (poisLocalCallback != null)
			poisLocalCallback.onPoiHide(poiId);
	}

	@Override
	public void onPoiRowClick(Integer poiId, View v) {
		// The popup is anchored to the tapped row view and its items are shown or hidden below
		// from that row's current values in the table.
		PopupMenu super_popup = new PopupMenu(requireContext(), v);
		MenuInflater inflater = super_popup.getMenuInflater();
		inflater.inflate(R.menu.menu_poi_row, super_popup.getMenu());
		super_popup.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		Integer routingId = poisViewModel.getRoutingPoi().getValue();
		// Reads fresh values for this row instead of relying on the list cursor, so changes made
		// since the last load are reflected.
		Cursor cursor = db.rawQuery("SELECT owner, scope, backup_id, showing FROM waypoint WHERE _id = ?", new String[] {poiId.toString()});
		if (cursor.moveToFirst()) {
			final Integer isPoiVisible = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
			final String realOwner = cursor.getString(cursor.getColumnIndexOrThrow("owner"));
			final Integer backupId = cursor.getInt(cursor.getColumnIndexOrThrow("backup_id"));
			final int scope = cursor.getInt(cursor.getColumnIndexOrThrow("scope"));
			// Backup is offered only for the current user's own rows not yet backed up; for
			// example owner equal to selfEmail with backup_id 0 keeps the item, while backup_id 5
			// hides it.
			if (!selfEmail.equals(realOwner) || backupId > 0)
				super_popup.getMenu().findItem(R.id.action_poi_backup).setVisible(false);
			// showing is 1 for a waypoint currently displayed, so only the opposite action is
			// offered.
			if (isPoiVisible == 1) {
				super_popup.getMenu().findItem(R.id.action_poi_show).setVisible(false);
				super_popup.getMenu().findItem(R.id.action_poi_hide).setVisible(true);
			}
			else {
				super_popup.getMenu().findItem(R.id.action_poi_show).setVisible(true);
				super_popup.getMenu().findItem(R.id.action_poi_hide).setVisible(false);
			}
			// If this row is the waypoint being routed to, only stop navigation is offered;
			// otherwise only start navigation.
			if (poiId.equals(routingId)) {
				super_popup.getMenu().findItem(R.id.action_poi_nav_ini).setVisible(false);
				super_popup.getMenu().findItem(R.id.action_poi_nav_stop).setVisible(true);
			}
			else {
				super_popup.getMenu().findItem(R.id.action_poi_nav_ini).setVisible(true);
				super_popup.getMenu().findItem(R.id.action_poi_nav_stop).setVisible(false);
			}
			cursor.close();

			// Force the popup menu to show the item icons
			try {
				// Finds PopupMenu's private mPopup helper and calls its setForceShowIcon(true) by
				// reflection; if any step throws, the exception is printed and the popup is still
				// shown, just without icons.
				Field[] fields = super_popup.getClass().getDeclaredFields();
				for (Field field : fields) {
					if ("mPopup".equals(field.getName())) {
						field.setAccessible(true);
						Object menuPopupHelper = field.get(super_popup);
						Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
						@SuppressLint("DiscouragedPrivateApi")
						Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
						setForceIcons.invoke(menuPopupHelper, true);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// scope is captured from this row so that backupPoi can preselect the current privacy
			// choice.
			super_popup.setOnMenuItemClickListener(item -> {
				if (item.getItemId() == R.id.action_poi_go_to) {
					gotToPoi(poiId);
					return true;
				}
				else if (item.getItemId() == R.id.action_poi_show) {
					showPoi(poiId);
					return true;
				}
				else if (item.getItemId() == R.id.action_poi_hide) {
					hidePoi(poiId);
					return true;
				}
				else if (item.getItemId() == R.id.action_poi_edit) {
					editPoi(poiId);
					return true;
				}
				else if (item.getItemId() == R.id.action_poi_backup) {
					backupPoi(poiId, scope);
					return true;
				}
				else if (item.getItemId() == R.id.action_poi_nav_ini) {
					iniNavPoi(poiId);
					return true;
				}
				else if (item.getItemId() == R.id.action_poi_nav_stop) {
					stopNav();
					return true;
				}
				else if (item.getItemId() == R.id.action_poi_share) {
					sharePoi(poiId);
					return true;
				}
				else if (item.getItemId() == R.id.action_poi_delete) {
					deletePoi(poiId);
					return true;
				}
				else
					return false;
			});
		}
		else
			cursor.close();

		super_popup.show();
	}

	public void iniNavPoi(Integer poiId) {
		if (poisLocalCallback != null)
			poisLocalCallback.onPoiNavIni(poiId);
	}

	public void stopNav() {
		if (poisLocalCallback != null)
			poisLocalCallback.onPoiNavEnd();
	}

	/**
	 * Opens the host activity's marker dialog for this waypoint, with null as the second argument.
	 */
	private void editPoi(int poiId) {
		((ITripActivity) getActivity()).showMarkerDialog(poiId, null);
	}

	private void deletePoi(long poiId) {
		// Removes the single row by _id with a bound argument, then reloads the list.
		db.execSQL("DELETE FROM waypoint WHERE _id = ?;", new String[]{String.valueOf(poiId)});
		restartLoader();
	}

	/**
	 * Wraps the one id in a single-element array so the same share callback serves single and
	 * multiple selections.
	 */
	private void sharePoi(long poiId) {
		if (poisLocalCallback != null) {
			int[] poisIds = new int[1];
			poisIds[0] = (int) poiId;
			poisLocalCallback.onPoisLocalShare(poisIds);
		}
	}

	private void backupPoi(long poiId, int prevScope) {
		final LayoutInflater inflater = LayoutInflater.from(requireContext());
		@SuppressLint("InflateParams") final View privacyDialog = inflater.inflate(R.layout.dialog_privacy_option, null);
		RadioGroup rg = privacyDialog.findViewById(R.id.radioGroup);
		// prevScope 0 preselects private, any positive value preselects public, and a negative
		// value leaves the group unchecked.
		if (prevScope >= 0) {
			rg.check(prevScope == 0 ? R.id.radioPrivate : R.id.radioPublic);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(R.string.message_backup)
				.setView(privacyDialog).setIcon(R.drawable.baseline_backup_24)
				.setPositiveButton("Aceptar", (dialog1, which) -> {
					// Anything other than the private button, including no selection at all, is
					// saved as public scope 1.
					int scope = rg.getCheckedRadioButtonId() == R.id.radioPrivate ? 0 : 1;
					ContentValues cv = new ContentValues();
					cv.put("retry", 1);
					cv.put("scope", scope);
					// Marks the row through the provider's per-row URI (for example WAYPOINT_URI +
					// "/42") with retry 1 and the chosen scope, then queues the send job.
					requireContext().getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + (int) poiId), cv, null, null);
					callSendPoisWorker();
				}).setNegativeButton("Cancelar", null);
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(dialogInterface -> {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondary));
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));
		});
		dialog.show();
	}

	private void deleteSelectedPois() {
		final Set<Integer> sel = ((PoisLocalAdapter)getListAdapter()).getCheckedIds();
		// Joins the checked ids with commas, for example {4, 7, 9} into "4,7,9", so one statement
		// deletes them all after the user confirms.
		if (sel.size() > 0) {
			int i = 0;
			StringBuilder pois_id_list = new StringBuilder();
			for (Integer poi_id : sel) {
				pois_id_list.append(i > 0 ? "," : "");
				pois_id_list.append(poi_id);
				i++;
			}
			final String pois_id_string = pois_id_list.toString();
			AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
					.setMessage(getString(R.string.msg_confirm_delete_selected))
					.setPositiveButton(R.string.button_confirm, (dialog1, which) -> {
						// The id list is built from Integer values, so the IN clause contains only
						// digits and commas.
						db.execSQL("DELETE FROM waypoint WHERE _id IN (" + pois_id_string + ");");
						restartLoader();
					}).setNegativeButton(R.string.button_cancel, null);
			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(dialogInterface -> {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondary));
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));
			});
			dialog.show();
		}
		else {
			Toast.makeText(requireContext(), getString(R.string.label_no_selected_items), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies the checked set into an int array in the set's iteration order and hands it to the
	 * host activity for sharing.
	 */
	private void shareSelectedPois() {
		final Set<Integer> sel = ((PoisLocalAdapter)getListAdapter()).getCheckedIds();
		if (sel.size() > 0) {
			int i = 0;
			int[] pois = new int[sel.size()];
			for (Integer poi_id : sel)
				pois[i++] = poi_id;
			poisLocalCallback.onPoisLocalShare(pois);
		}
		else {
			Toast.makeText(requireContext(), getString(R.string.label_no_selected_items), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks for a privacy choice, then sets retry to 1 and the chosen scope on rows whose ids are
	 * joined into an IN list, and queues the send job; exceptions inside the confirm handler are
	 * printed.
	 */
	private void backupSelectedPois() {
		final Set<Integer> sel = ((PoisLocalAdapter)getListAdapter()).getCheckedIds();
		if (!sel.isEmpty()) {
			final LayoutInflater inflater = LayoutInflater.from(requireContext());
			@SuppressLint("InflateParams") final View privacyDialog = inflater.inflate(R.layout.dialog_privacy_option, null);
			TextView tv    = privacyDialog.findViewById(R.id.ownerView);
			final RadioGroup rg = privacyDialog.findViewById(R.id.radioGroup);
			tv.setText(selfEmail);
			AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(R.string.message_backup)
					.setView(privacyDialog).setIcon(R.drawable.baseline_backup_24)
					.setPositiveButton(R.string.button_accept, (dialog1, which) -> {
						try {
							int scope = rg.getCheckedRadioButtonId() == R.id.radioPrivate ? 0 : 1;
							StringBuilder poisBuilder = new StringBuilder();
							// The array is sized to the selection and its values are joined with
							// commas into the IN list.
							final int[] pois = new int[sel.size()];
							for (int i = 0; i < pois.length; i++) {
								poisBuilder.append(pois[i]);
								if (i < pois.length - 1)
									poisBuilder.append(",");
							}
							final String poisIds = poisBuilder.toString();
							SQLiteDatabase db = IbcDatabaseHelper.getInstance(requireContext()).getWritableDatabase();
							db.execSQL("UPDATE waypoint SET retry = ?, scope = ? WHERE _id IN (" + poisIds + ");", new String[]{"1", String.valueOf(scope)});
							callSendPoisWorker();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}).setNegativeButton(R.string.button_cancel, null);
			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(dialogInterface -> {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondary));
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));
			});
			dialog.show();
		}
		else {
			Toast.makeText(requireContext(), getString(R.string.label_no_selected_items), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Confirms with the current user shown, then flags all of that user's rows that have no
	 * backup_id for sending.
	 */
	private void backupAllPois() {
		final LayoutInflater inflater = LayoutInflater.from(requireContext());
		@SuppressLint("InflateParams") final View backupDialog = inflater.inflate(R.layout.dialog_backup_all_msg, null);
		TextView tv        = backupDialog.findViewById(R.id.ownerView);
		tv.setText(selfEmail);
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(R.string.menu_backup_all)
				.setView(backupDialog).setIcon(R.drawable.baseline_backup_24)
				.setPositiveButton(R.string.button_accept, (dialog1, which) -> {
					try {
						SQLiteDatabase db = IbcDatabaseHelper.getInstance(requireContext()).getWritableDatabase();
						// Rows of this owner without a backup whose scope is negative, meaning no
						// scope chosen yet, are set to private scope 0.
						db.execSQL("UPDATE waypoint SET scope = ? WHERE owner = ? AND scope < ? AND backup_id = ?;",
								new String[]{"0", selfEmail, "0", "0"});
						// Only rows with retry 0 are switched to 1; the send worker is then queued
						// once for all of them.
						db.execSQL("UPDATE waypoint SET retry = ? WHERE owner = ? AND retry = ? AND backup_id = ?;",
								new String[]{"1", selfEmail, "0", "0"});
						callSendPoisWorker();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}).setNegativeButton(R.string.button_cancel, null);
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(dialogInterface -> {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondary));
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));
		});
		dialog.show();
	}

	private void callSendPoisWorker() {
		// A fresh one-time request for PoisSendWorker is built on every call.
		final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PoisSendWorker.class).build();
		final String poisWorkTag = "pois_send_work";
		// Cancelling and then enqueuing with REPLACE under one unique name keeps at most one
		// pending send job, so repeated backups restart the job instead of stacking copies.
		WorkManager.getInstance(requireContext()).cancelUniqueWork(poisWorkTag);
		WorkManager.getInstance(requireContext()).enqueueUniqueWork(poisWorkTag, ExistingWorkPolicy.REPLACE, workRequest);
	}

	/**
	 * Because rows are ordered by _id descending, position 0 is the newest waypoint.
	 */
	public void scrollToTop() {
		ListView lv = getListView();
		if (lv != null) {
			lv.smoothScrollToPosition(0);
		}
	}

}
