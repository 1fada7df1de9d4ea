/*
 * Shows POIs stored in the cloud. The user can search them in a private or group scope, install a
 * selection, or delete their own. onCreate reads the user's email and the saved profile JSON from
 * shared preferences. onViewCreated builds the group avatar grid, the POI list and the search
 * controls, and wires them to the shared PoisViewModel; each cloud POI emission replaces the list
 * contents. Every search passes the text field and a scope code, 0 when the private button is
 * checked and 1 otherwise. Installs run as one replaceable WorkManager job, and once an install is
 * reported the parent pager switches to its first page.
 */
package ibc.mobile.sport.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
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
import ibc.mobile.sport.adapters.PoisCloudAdapter;
import ibc.mobile.sport.pojo.CloudPoi;
import ibc.mobile.sport.pojo.Group;
import ibc.mobile.sport.pojo.ProfileModel;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.viewmodels.PoisViewModel;
import ibc.mobile.sport.workers.PoisInstallWorker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PoisCloudFragment extends Fragment implements PoisCloudAdapter.OnItemClickListener {
    private PreferencesFacade profilePrefs;
    private ProfileModel profileModel;
    private RecyclerView groupsRecyclerView;
    /**
     * Compared with each POI's email to decide ownership; it holds this placeholder until onCreate
     * reads the stored value.
     */
    private String selfEmail = "noowner@app.example";
    private static final String EMAIL = "email";
    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";


    private PoisViewModel poisViewModel;
    private RecyclerView mRecyclerView;
    private PoisCloudAdapter poisCloudAdapter;
    private NestedScrollView scrollView;
    private TextView notSubscribedView;
    private EditText searchView;
    private ImageButton searchButton;
    private MaterialButtonToggleGroup scopeToggleGroup;


    public PoisCloudFragment() {
        // Required empty public constructor
    }


    public static PoisCloudFragment newInstance() {
        PoisCloudFragment fragment = new PoisCloudFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ITripApplication iTripApplication = (ITripApplication) requireActivity().getApplicationContext();
        // The view model is scoped to the application object rather than this fragment, so
        // PoisFragment gets the same instance and the flags it observes are shared.
        poisViewModel = new ViewModelProvider(iTripApplication, iTripApplication.getViewModelFactory()).get(PoisViewModel.class);

        // load user data
        SharedPreferences preferences = requireContext().getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE);
        PreferencesFacade validPrefs = new AndroidPreferences(preferences);
        // The fallback is the same placeholder as the field initializer, so a missing stored email
        // leaves ownership checks unchanged.
        selfEmail = validPrefs.getString(EMAIL, "noowner@app.example");

        SharedPreferences preferencesProfile = requireContext().getSharedPreferences("profilePrefs", Context.MODE_PRIVATE);
        this.profilePrefs = new AndroidPreferences(preferencesProfile);
        Gson gson = new Gson();
        String json = profilePrefs.getString("profile_json", null);
        // The anonymous TypeToken subclass captures ProfileModel as the target type Gson
        // deserializes into.
        Type type = new TypeToken<ProfileModel>() {
        }.getType();
        profileModel = gson.fromJson(json, type);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pois_cloud, container, false);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // find scroll view
        scrollView = view.findViewById(R.id.nestedScrollView);
        notSubscribedView = view.findViewById(R.id.notSubscribedView);

        // list of user's groups
        groupsRecyclerView = view.findViewById(R.id.groupsRecyclerView);
        List<Group> groupList = profileModel.getGroups();
        int size = groupList.size();
        int maxSpanCount = 6;
        // The column count equals the number of groups, clamped to 1..6: zero groups gives 1
        // column, 4 groups give 4, and 9 groups give 6, so the avatars wrap onto a second row.
        int spanCount = size < maxSpanCount ? (size > 0 ? size : 1) : maxSpanCount;
        // Configurar el RecyclerView con un GridLayoutManager
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), spanCount);
        groupsRecyclerView.setLayoutManager(layoutManager);
        // Crear el adaptador y establecerlo en el RecyclerView
        GroupsAvatarAdapter groupsAvatarAdapter = new GroupsAvatarAdapter(requireContext(), groupList);
        groupsRecyclerView.setAdapter(groupsAvatarAdapter);


        mRecyclerView = view.findViewById(R.id.recycler_view_cloud);
        // The adapter starts empty; its rows arrive only through the cloud POI observer below.
        poisCloudAdapter = new PoisCloudAdapter(getContext(), new ArrayList<>(), this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setAdapter(poisCloudAdapter);
        // find searchview
        searchView = view.findViewById(R.id.searchEditText);
        searchButton = view.findViewById(R.id.searchButton);
        scopeToggleGroup = view.findViewById(R.id.scopeToggle);

        searchView.setText("");
        // The text is cleared and the private scope preselected before the checked listener is
        // attached, so this initial check does not trigger a search.
        scopeToggleGroup.check(R.id.scopePrivateButton);

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                poisViewModel.searchCloudPois(searchView.getText().toString(), scopeToggleGroup.getCheckedButtonId() == R.id.scopePrivateButton ? 0 : 1);
                ITripActivity.hideKeyboardFrom(PoisCloudFragment.this.getContext(), v);
                // Returning false leaves the editor's default action handling in place after the
                // search has started.
                return false;
            }
        });

        searchButton.setOnClickListener(view1 -> {
            poisViewModel.searchCloudPois(searchView.getText().toString(), scopeToggleGroup.getCheckedButtonId() == R.id.scopePrivateButton ? 0 : 1);
            ITripActivity.hideKeyboardFrom(PoisCloudFragment.this.getContext(), view1);
        });

        scopeToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // The listener also fires for the button being released; acting only on the
                // checked one gives a single search per scope change.
                if (isChecked) {
                    if(checkedId == R.id.scopePrivateButton) {
                        // Group avatars only matter for the group scope, so they are hidden while
                        // private is selected.
                        groupsRecyclerView.setVisibility(View.GONE);
                    } else {
                        groupsRecyclerView.setVisibility(View.VISIBLE);
                    }
                    poisViewModel.searchCloudPois(searchView.getText().toString(), checkedId == R.id.scopePrivateButton ? 0 : 1);
                }
            }
        });

        poisViewModel.getCloudPoisData().observe(getViewLifecycleOwner(), pois -> {
            // Each emission replaces the adapter's whole content and then redraws every row.
            poisCloudAdapter.clear();
            poisCloudAdapter.addAll(pois);
            poisCloudAdapter.notifyDataSetChanged();
        });

        poisViewModel.getInstalledState().observe(getViewLifecycleOwner(), state -> {
            if(state) {
                // The flag is reset before switching because the view model is shared and LiveData
                // redelivers its last value to new observers; left true, every re-observe would
                // switch pages again.
                poisViewModel.setInstalledState(false);
                // nos cambiamos al pestaña Local.
                PoisFragment poisFragment = (PoisFragment) getParentFragment();
                if (poisFragment != null) {
                    ViewPager2 viewPager = poisFragment.getViewPager();
                    viewPager.setCurrentItem(0, true);
                }
            }
        });

        // Add menu to toolbar
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // The provider is tied to this view's lifecycle at RESUMED, so these toolbar
                // actions appear only while this page is the resumed one and are removed when it
                // is not.
                menuInflater.inflate(R.menu.menu_cloud_pois, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_install_selected_cloud_pois) {
                    installSelectedPois();

                    return true;
                } else if (menuItem.getItemId() == R.id.action_delete_selected_cloud_pois) {
                    // As on a single row, only the POIs the user created are deleted.
                    for (CloudPoi cloudPoi : poisCloudAdapter.getCheckedPois()) {
                        // POIs owned by others in the checked set are skipped without any message.
                        if (selfEmail.equals(cloudPoi.getEmail())) deletePoi(cloudPoi);
                    }
                    return true;
                }

                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the text first means each return to this page runs the search with an empty
        // query in the current scope.
        searchView.setText("");

        poisViewModel.searchCloudPois(searchView.getText().toString(), scopeToggleGroup.getCheckedButtonId() == R.id.scopePrivateButton ? 0 : 1);
    }

    public void scrollToTop() {
       // mRecyclerView is null until onViewCreated has run, so the guard lets callers ask for a
       // scroll before the view exists.
       if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }

    }


    @Override
    @SuppressLint("MissingInflatedId")
    public void onItemClick(View itemView, int position) {
        @SuppressLint("RestrictedApi") PopupMenu popup = new PopupMenu(requireContext(), itemView);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_poi_cloud_row, popup.getMenu());
        popup.setGravity(Gravity.BOTTOM | Gravity.CENTER); // Ajusta el gravity según tus necesidades

        // position indexes the adapter's current list, so it must be the adapter position of the
        // clicked row.
        CloudPoi cloudPoi = poisCloudAdapter.getPoiList().get(position);

        if (selfEmail.equals(cloudPoi.getEmail())){//user is the creator
            // nothing
        } else {
            // Delete is hidden unless the POI's email matches the user's, the same ownership rule
            // the toolbar delete applies.
            popup.getMenu().findItem(R.id.action_cloud_poi_delete).setVisible(false);
        }

        // force the popup to show the menu icons
        try {
            // Reflection reaches the popup's private mPopup helper and calls
            // setForceShowIcon(true) so menu icons are drawn; any failure is only logged and the
            // popup is still shown.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIconsMethod = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIconsMethod.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        popup.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.action_cloud_poi_download) {
                // Wrapping the single POI in a list reuses the same install path as the toolbar
                // action.
                List<CloudPoi> cloudPois = new ArrayList<>();
                cloudPois.add(cloudPoi);
                installPois(cloudPois);
                return true;
            } else if (menuItem.getItemId() == R.id.action_cloud_poi_delete) {
                deletePoi(cloudPoi);
                return true;
            }

            return false;
        });
        popup.show();
    }

    private void installSelectedPois() {
        List<CloudPoi> checkedPois = poisCloudAdapter.getCheckedPois();
        // With nothing checked, a toast is shown and no work is started.
        if (checkedPois.size() > 0) {
            installPois(checkedPois);
        } else {
            Toast.makeText(requireContext(), getString(R.string.label_no_selected_items), Toast.LENGTH_SHORT).show();
        }
    }

    private void installPois(List<CloudPoi> cloudPois) {
        try {
            // Convert the list of pois to JSON string using Gson
            Gson gson = new Gson();
            // The whole selection travels as one JSON string under the key cloud_pois;
            // WorkManager's Data.Builder.build throws when the data exceeds its size limit, and
            // the catch turns that into a toast.
            String poisJson = gson.toJson(cloudPois);

            // Create input data to pass to the Worker
            Data inputData = new Data.Builder()
                    .putString("cloud_pois", poisJson)
                    .build();

            // Create WorkRequest with the input data
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PoisInstallWorker.class)
                    .setInputData(inputData)
                    .build();

            String workName = "pois_install_multiple";
            // Cancelling and enqueueing with REPLACE under one fixed name keeps at most one
            // install job, so a new request supersedes any earlier unfinished install.
            WorkManager.getInstance(requireContext()).cancelUniqueWork(workName);
            WorkManager.getInstance(requireContext()).enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, request);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), "No se pudieron instalar los POIs seleccionados", Toast.LENGTH_LONG).show();
        }
    }

    private void deletePoi(CloudPoi poi){
        // Deletion is keyed by the POI's backup id, and the current query and scope code are
        // passed along with it.
        poisViewModel.deleteCloudPoi(poi.getBackupId(), searchView.getText().toString(), scopeToggleGroup.getCheckedButtonId() == R.id.scopePrivateButton ? 0 : 1);
    }

}
