/*
 * Shows the tracks stored in the cloud, lets the user filter them by text and by a private or
 * group scope, and installs or deletes a track from a row's popup menu. onCreate gets the shared
 * TracksViewModel, the user's email and the cached profile; onViewCreated builds the group avatar
 * grid and the track list and wires every search trigger to searchCloudTracks with scope 0 for
 * private and 1 otherwise. The track list is redrawn from the view model's cloud-track LiveData.
 * Installing chains a download worker and then a KML loader worker under a unique name. When the
 * view model's installed state turns true, the parent pager moves to its first page.
 */
package ibc.mobile.sport.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibc.mobile.sport.ITripActivity;
import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.R;
import ibc.mobile.sport.adapters.GroupsAvatarAdapter;
import ibc.mobile.sport.adapters.TracksCloudAdapter;
import ibc.mobile.sport.pojo.CloudTrack;
import ibc.mobile.sport.pojo.Group;
import ibc.mobile.sport.pojo.ProfileModel;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.Constants;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.viewmodels.TracksViewModel;
import ibc.mobile.sport.workers.DownloadCloudWorker;
import ibc.mobile.sport.workers.KmlLoaderWorker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the adapter's click listener, so each tapped row comes back through onItemClick
 * with its view and its adapter position.
 */
public class TracksCloudFragment extends Fragment implements TracksCloudAdapter.OnItemClickListener {
    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";
    private static final String EMAIL = "email";
    private TracksViewModel tracksViewModel;
    private RecyclerView mRecyclerView;
    private TracksCloudAdapter tracksCloudAdapter;
    private MaterialButtonToggleGroup scopeToggleGroup;
    private EditText searchView;
    private ImageButton searchButton;
    /**
     * Fallback owner email used when the preference is missing; onItemClick compares it with each
     * track's email to decide whether the delete action is shown.
     */
    private String selfEmail = "noowner@app.example";

    private PreferencesFacade profilePrefs;
    private ProfileModel profileModel;
    private RecyclerView groupsRecyclerView;

    public TracksCloudFragment() {
    }

    public static TracksCloudFragment newInstance() {
        TracksCloudFragment fragment = new TracksCloudFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ITripApplication app = (ITripApplication) requireActivity().getApplicationContext();
        // The application is the ViewModelStoreOwner here, so every screen that asks the same
        // owner gets the same TracksViewModel instance, which outlives this fragment.
        tracksViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(TracksViewModel.class);
        PreferencesFacade preferences = new AndroidPreferences(requireContext().getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE));
        selfEmail = preferences.getString(EMAIL, "noowner@app.example");

        profilePrefs = new AndroidPreferences(requireContext().getSharedPreferences("profilePrefs", Context.MODE_PRIVATE));
        Gson gson = new Gson();
        // The parsed profile is read in onViewCreated, so this must run before the view is built.
        String json = profilePrefs.getString("profile_json", null);
        Type type = new TypeToken<ProfileModel>() {
        }.getType();
        profileModel = gson.fromJson(json, type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tracks_cloud, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        groupsRecyclerView = (RecyclerView) view.findViewById(R.id.groupsRecyclerView);
        List<Group> items = profileModel.getGroups();

        int size = items.size();

        // The grid has one column per group, clamped to 1..6. For example, 3 groups give 3
        // columns, 9 groups give 6 columns over two rows, and 0 groups give 1 column, since
        // GridLayoutManager needs a span count of at least one.
        int numberOfColumns = items.size();
        if (numberOfColumns < 6) {
            numberOfColumns = items.size();

            if (numberOfColumns > 0) {
                numberOfColumns = items.size();
            } else {
                numberOfColumns = 1;
            }
        } else {
            numberOfColumns = 6;

        }

        groupsRecyclerView.setLayoutManager(new GridLayoutManager(requireContext(), numberOfColumns));
        GroupsAvatarAdapter adapter = new GroupsAvatarAdapter(requireContext(), items);
        groupsRecyclerView.setAdapter(adapter);

        mRecyclerView = view.findViewById(R.id.recycler_view_cloud);

        // Starts with an empty list; rows only appear once the cloud-track observer below delivers
        // data.
        tracksCloudAdapter = new TracksCloudAdapter(getContext(), new ArrayList<CloudTrack>(), this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                mRecyclerView.getContext(),
                DividerItemDecoration.VERTICAL
        );

        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setAdapter(tracksCloudAdapter);

        searchView = view.findViewById(R.id.searchEditText);
        searchButton = view.findViewById(R.id.searchButton);
        scopeToggleGroup = view.findViewById(R.id.scopeToggle);
        // Text and scope are reset before the checked listener is attached further down, so
        // selecting the private button here does not fire a search.
        searchView.setText("");
        scopeToggleGroup.check(R.id.scopePrivateButton);

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on any editor action, whatever the actionId. Returning false leaves the
                // default handling of the action in place.
                tracksViewModel.searchCloudTracks(searchView.getText().toString(), (scopeToggleGroup.getCheckedButtonId() == R.id.scopePrivateButton) ? 0 : 1);
                ITripActivity.hideKeyboardFrom(getContext(), v);
                return false;
            }

        });


        // Uses the same query and scope mapping as the editor action, so tapping the button and
        // pressing the keyboard action give the same result.
        searchButton.setOnClickListener((v) -> {
            tracksViewModel.searchCloudTracks(searchView.getText().toString(),
                    (scopeToggleGroup.getCheckedButtonId() == R.id.scopePrivateButton) ? 0 : 1);
            ITripActivity.hideKeyboardFrom(getContext(), v);
        });


        scopeToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // The toggle group also reports the button being unchecked; reacting only to the
                // checked one runs one search per scope switch. The group grid is shown only for
                // the non-private scope.
                if (isChecked) {
                    if (checkedId == R.id.scopePrivateButton) {
                        groupsRecyclerView.setVisibility(View.GONE);
                    } else {
                        groupsRecyclerView.setVisibility(View.VISIBLE);
                    }
                    tracksViewModel.searchCloudTracks(searchView.getText().toString(),
                            checkedId != R.id.scopePrivateButton ? 1 : 0);
                }
            }
        });

        // Each emission replaces the whole adapter contents rather than merging, so the list
        // always mirrors the latest search result.
        tracksViewModel.getCloudTracksData().observe(getViewLifecycleOwner(), tracks -> {
            tracksCloudAdapter.clear();
            tracksCloudAdapter.addAll(tracks);
            tracksCloudAdapter.notifyDataSetChanged();
        });

        tracksViewModel.getInstalledState().observe(getViewLifecycleOwner(), state -> {
            if (state) {
                // The flag is reset before navigating because LiveData replays its last value to a
                // new observer. A lingering true would switch pages again when the view is
                // recreated.
                tracksViewModel.setInstalledState(false);
                // The cast assumes this fragment sits inside a TracksFragment; the null check
                // covers the case where it has no parent fragment.
                TracksFragment parent = (TracksFragment) getParentFragment();
                if (parent != null) parent.getViewPager().setCurrentItem(0, true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the fragment clears the query and reloads with the currently checked
        // scope.
        searchView.setText("");
        tracksViewModel.searchCloudTracks(searchView.getText().toString(),
                (scopeToggleGroup.getCheckedButtonId() == R.id.scopePrivateButton) ? 0 : 1);
    }

    public void scrollToTop() {
        // Does nothing before onViewCreated has assigned the list.
        if (mRecyclerView != null) mRecyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onItemClick(View v, int position) {
        final PopupMenu popupMenu = new PopupMenu(requireContext(), v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_track_cloud_row, popupMenu.getMenu());
        popupMenu.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // The position indexes the adapter's current list. The delete action stays visible only
        // when the track's email matches selfEmail.
        CloudTrack cloudTrack = tracksCloudAdapter.getTrackList().get(position);
        boolean isOwner = selfEmail.equals(cloudTrack.getEmail());
        if (!isOwner) {
            popupMenu.getMenu().findItem(R.id.action_cloud_track_delete).setVisible(false);
        }

        // Force the popup menu to show item icons via reflection
        try {
            // Looks for a declared field named mPopup and calls its setForceShowIcon(true). If the
            // field or method is not found, the exception is caught and printed, and the menu
            // still shows, without icons.
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());

                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning true marks the click as consumed. Any other item falls through to false.
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_cloud_track_download) {
                installTrack(cloudTrack);
                return true;
            } else if (item.getItemId() == R.id.action_cloud_track_delete) {
                deleteTrack(cloudTrack);
                return true;
            }
            return false;
        });

        popupMenu.show();
    }

    private void installTrack(CloudTrack cloudTrack) {
        try {
            // Input for DownloadCloudWorker: the file is fetched from the track's web path into
            // the temporary folder under the track's basename. The title and messages use the
            // track name.
            Data downloadData = new Data.Builder()
                    .putString("baseUrl", "https://maps.example")
                    .putString("destPath", Constants.TMP_FOLDER)
                    .putString("fileName", cloudTrack.getBasename())
                    .putString("filePath", cloudTrack.getWeburl())
                    .putInt("notif_or_toast", 2)
                    .putString("process_title", cloudTrack.getName())
                    .putString("processing_msg", "Instalando Track " + cloudTrack.getName())
                    .putString("completed_msg", "Track " + cloudTrack.getName() + " instalado")
                    .build();

            OneTimeWorkRequest downloadWorkRequest = new OneTimeWorkRequest.Builder(DownloadCloudWorker.class)
                    .setInputData(downloadData)
                    .build();

            // The loader gets scope -1 when the track's owner differs from the view model's self
            // email, and otherwise the track's own scope. Only lines are loaded, not points.
            Data loaderData = new Data.Builder()
                    .putString("owner", cloudTrack.getEmail())
                    .putBoolean("points", false)
                    .putBoolean("lines", true)
                    .putInt("scope", !tracksViewModel.getSelfEmail().equals(cloudTrack.getEmail()) ? -1 : cloudTrack.getScope())
                    .putInt("backup_id", cloudTrack.getBackupId())
                    .build();

            OneTimeWorkRequest loaderWorkRequest = new OneTimeWorkRequest.Builder(KmlLoaderWorker.class)
                    .setInputData(loaderData)
                    .build();

            // The track name is the unique work name. Any pending install with that name is
            // cancelled and replaced, so two tracks sharing a name cannot install concurrently.
            // The loader starts only after the download request succeeds.
            WorkManager.getInstance(requireContext()).cancelUniqueWork(cloudTrack.getName());
            WorkManager.getInstance(requireContext()).beginUniqueWork(
                            cloudTrack.getName(),
                            ExistingWorkPolicy.REPLACE,
                            downloadWorkRequest)
                    .then(loaderWorkRequest)
                    .enqueue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteTrack(CloudTrack cloudTrack) {
        // Passes the current search text and scope, derived the same way as in the search
        // triggers, together with the backup id of the track to remove.
        tracksViewModel.deleteCloudTrack(cloudTrack.getBackupId(),
                searchView.getText().toString(),
                (scopeToggleGroup.getCheckedButtonId() == R.id.scopePrivateButton) ? 0 : 1);
    }
}
