/*
 * Shows a right-side drawer with toggle image buttons for display options and a three-entry list,
 * and passes each user action to the host activity through RightDrawerCallbacks. Most toggle
 * handlers read the current state from the activity, cast to ITripActivity, and show the icon or
 * tint for the opposite state. They then call the matching callback, so the activity holds the
 * real state and the fragment only mirrors it. The host must implement RightDrawerCallbacks, which
 * onAttach enforces. It must also call setUp with its DrawerLayout; until then the drawer
 * operations are skipped. The selected list position is kept across recreation through the
 * saved-state bundle.
 */
package ibc.mobile.sport;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import ibc.mobile.sport.adapters.CustomDrawerAdapter;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.DrawerItem;
import ibc.mobile.sport.utils.PreferencesFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class RightDrawerFragment extends Fragment {

    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private RightDrawerCallbacks mCallbacks;

    /**
     * Null until setUp runs; isDrawerOpen, selectItem, openDrawer and closeDrawer check for null
     * before using it.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private CustomDrawerAdapter drawerAdapter;
    /**
     * The fragment's container in the activity layout, found in setUp; closeDrawer and
     * isDrawerOpen use it to pick which drawer to act on.
     */
    private View mFragmentContainerView;
    private ImageButton northFixedButton;
    private ImageButton xtkBarButton;
    private ImageButton screenOffsetButton;
    private ImageButton proyButton;
    private ImageButton alarmButton;
    private ImageButton trueMotionButton;
    private ImageButton ringsButton;
    private ImageButton invertButton;
    private ImageButton brightnessButton;
    private ImageButton sharePosButton;
    private LinearLayout rightDrawerLayout;

    /**
     * Backed by the private "dayNightSetting" preferences file; onResume reads the "night_mode"
     * key from it to choose the invert button icon.
     */
    private PreferencesFacade dayNightPrefs;

    /**
     * Index of the last list entry passed to selectItem, 0 by default; written to the bundle in
     * onSaveInstanceState and read back in onCreate.
     */
    private int mCurrentSelectedPosition = 0;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    public RightDrawerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireActivity works here because onCreate runs after onAttach; the preferences file is
        // separate from the default shared preferences.
        dayNightPrefs = new AndroidPreferences(requireActivity().getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));

        PreferenceManager.getDefaultSharedPreferences((ITripActivity) getActivity());

        if (savedInstanceState != null) {
            // On recreation the earlier selection comes back from the bundle under the same key
            // used when saving.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    /**
     * Only the checked row is cleared; getCheckedItemPosition returns INVALID_POSITION when none
     * is checked. Needs onCreateView to have run, because mDrawerListView is set there.
     */
    public void uncheckAll(){
        if (mDrawerListView.getCheckedItemPosition() != ListView.INVALID_POSITION) {
            mDrawerListView.setItemChecked(mDrawerListView.getCheckedItemPosition(),false);
        }
    }

    /**
     * Passing true shows north_inactive and false shows north_active. The click handler passes the
     * negation of the activity's isNorthFixed value, so a fixed map gets north_active on click.
     */
    public void switchNorthFixedButton(boolean isNorthFixed){
        if (isNorthFixed) {
            northFixedButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.north_inactive));
        } else {
            northFixedButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.north_active));
        }
    }

    public void switchScreenOffsetButton(boolean isScreenOffset){
        if (isScreenOffset) {
            screenOffsetButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.offset_active));
        } else {
            screenOffsetButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.offset_inactive));
        }
    }

    /**
     * When visible, the drawable is tinted with colorSecondary using SRC_IN, which keeps the
     * icon's alpha shape and replaces its colours; passing null removes the tint.
     */
    public void switchXtkBarButton(boolean xtkBarVisible){
        if (xtkBarVisible) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), R.color.colorSecondary), PorterDuff.Mode.SRC_IN);
            xtkBarButton.getDrawable().setColorFilter(colorFilter);

        } else {
            xtkBarButton.getDrawable().setColorFilter(null);
        }
    }

    public void switchProyButton(boolean proyVisible){
        if (proyVisible) {
            proyButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.proy_active));
        } else {
            proyButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.proy_inactive));
        }
    }

    public void switchAlarmButton(boolean alarmEnabled){
        if (alarmEnabled) {
            alarmButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.alarm_active));
        } else {
            alarmButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.alarm_inactive));
        }
    }

    /**
     * Same tint-on and tint-off scheme as the cross-track bar button.
     */
    public void switchTrueMotionButton(boolean trueMotionEnabled){
        if (trueMotionEnabled) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), R.color.colorSecondary), PorterDuff.Mode.SRC_IN);
            trueMotionButton.getDrawable().setColorFilter(colorFilter);

        } else {
            trueMotionButton.getDrawable().setColorFilter(null);
        }

    }

    /**
     * GONE removes the button from the layout, not just from view; switchSharePosButton controls
     * only its tint.
     */
    public void switchSharePosButtonVisibility(boolean sharePosEnabled){
        if (sharePosEnabled) {
            sharePosButton.setVisibility(View.VISIBLE);
        } else {
            sharePosButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tints the share button's current drawable; its click handler does not call this, so the host
     * drives the tint.
     */
    public void switchSharePosButton(boolean sharePosShown){
        if (sharePosShown) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), R.color.colorSecondary), PorterDuff.Mode.SRC_IN);
            sharePosButton.getDrawable().setColorFilter(colorFilter);

        } else {
            sharePosButton.getDrawable().setColorFilter(null);
        }
    }

    public void switchRingsButton(boolean ringsEnabled){
        if (ringsEnabled) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), R.color.colorSecondary), PorterDuff.Mode.SRC_IN);
            ringsButton.getDrawable().setColorFilter(colorFilter);
        } else {
            ringsButton.getDrawable().setColorFilter(null);
        }
    }

    /**
     * Maps the current mode to the next one in the cycle, shows that next mode's icon and reports
     * it. Example: MODE_NIGHT_NO shows the dark icon and sends MODE_NIGHT_YES. Any other value
     * leaves the icon unchanged and sends the default MODE_NIGHT_FOLLOW_SYSTEM.
     */
    public void switchInvertButton(int currentNightMode){
        int newNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;

        // Cycle: automatic -> light -> dark -> automatic
        if (currentNightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            invertButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.baseline_light_mode_24));
            newNightMode = AppCompatDelegate.MODE_NIGHT_NO;
        } else if (currentNightMode == AppCompatDelegate.MODE_NIGHT_NO) {
            invertButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.baseline_dark_mode_24));
            newNightMode = AppCompatDelegate.MODE_NIGHT_YES;
        } else if (currentNightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            invertButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.baseline_hdr_auto_24));
            newNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }

        // Runs for every input, including values that match no branch.
        mCallbacks.onNightModeChange(newNightMode);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        View rootView = inflater.inflate(
                R.layout.fragment_right_drawer, container, false);

        rightDrawerLayout = (LinearLayout) rootView.findViewById(R.id.rightDrawerLayout);

        northFixedButton = (ImageButton) rootView.findViewById(R.id.northFixedButton);
        screenOffsetButton = (ImageButton) rootView.findViewById(R.id.screenOffsetButton);
        xtkBarButton = (ImageButton) rootView.findViewById(R.id.xtkBarButton);
        proyButton = (ImageButton) rootView.findViewById(R.id.proyButton);
        alarmButton = (ImageButton) rootView.findViewById(R.id.alarmButton);
        trueMotionButton = (ImageButton) rootView.findViewById(R.id.trueMotionButton);
        ringsButton = (ImageButton) rootView.findViewById(R.id.ringsButton);
        invertButton = (ImageButton) rootView.findViewById(R.id.invertButton);
        brightnessButton = (ImageButton) rootView.findViewById(R.id.brightnessButton);
        sharePosButton = (ImageButton) rootView.findViewById(R.id.sharePosButton);

        // Brightness has no icon state here; the click is only forwarded.
        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onBrightnessClick();
            }
        });

        // The icon is chosen from the activity's state before the callback runs, so it shows the
        // state the click switches to.
        northFixedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast throws ClassCastException if the host activity is not an ITripActivity.
                if (((ITripActivity) getActivity()).isNorthFixed()) {
                    switchNorthFixedButton(false);
                } else {
                    switchNorthFixedButton(true);
                }

                mCallbacks.onNorthFixedClick();
            }
        });

        // Same pattern as north-fixed: read the state before the click, flip the icon, then
        // notify.
        screenOffsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((ITripActivity) getActivity()).isScreenOffset()) {
                    switchScreenOffsetButton(false);
                } else {
                    switchScreenOffsetButton(true);
                }

                mCallbacks.onScreenOffsetClick();
            }
        });

        // Flips the tint, not the image, based on whether the bar was visible before the click.
        xtkBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((ITripActivity) getActivity()).isXtkBarVisible()) {
                    switchXtkBarButton(false);
                } else {
                    switchXtkBarButton(true);
                }

                mCallbacks.onXtkBarClick();
            }
        });

        // Same read, flip, notify pattern, using the proy icons.
        proyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((ITripActivity) getActivity()).isProyVisible()) {
                    switchProyButton(false);
                } else {
                    switchProyButton(true);
                }

                mCallbacks.onProyClick();
            }
        });

        // Only forwarded; the tint and visibility come from the host calling switchSharePosButton
        // and switchSharePosButtonVisibility.
        sharePosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onSharePosClick();
            }
        });

        // Same read, flip, notify pattern, using the alarm icons.
        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((ITripActivity) getActivity()).isAlarmEnabled()) {
                    switchAlarmButton(false);
                } else {
                    switchAlarmButton(true);
                }

                mCallbacks.onAlarmClick();
            }
        });

        // Tint toggle, like the cross-track bar button.
        trueMotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((ITripActivity) getActivity()).isTrueMotionEnabled()) {
                    switchTrueMotionButton(false);
                } else {
                    switchTrueMotionButton(true);
                }

                mCallbacks.onTrueMotionClick();
            }
        });

        // Tint toggle, like the cross-track bar button.
        ringsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((ITripActivity) getActivity()).isRingsEnabled()) {
                    switchRingsButton(false);
                } else {
                    switchRingsButton(true);
                }

                mCallbacks.onRingsClick();
            }
        });

        invertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity supplies the current mode; switchInvertButton works out the next
                // mode and passes it to onNightModeChange.
                int currentNightMode = ((ITripActivity) requireActivity()).getNightMode();
                switchInvertButton(currentNightMode);
            }
        });

        mDrawerListView = (ListView) rootView.findViewById(R.id.rightDrawerListView);
        // List taps go through selectItem, so the row check, drawer close and callback happen in
        // one place.
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // Entry order sets the positions sent to onRightDrawerItemSelected: 0 is tracks, 1 is
        // POIs, 2 is routes.
        List<DrawerItem> dataList = new ArrayList<DrawerItem>();
        dataList.add(new DrawerItem(getString(R.string.title_tracks), R.drawable.ic_baseline_polyline_24));
        dataList.add(new DrawerItem(getString(R.string.title_pois), R.drawable.ic_baseline_location_on_24));
        dataList.add(new DrawerItem(getString(R.string.title_routes), R.drawable.ic_baseline_route_24));
        drawerAdapter = new CustomDrawerAdapter(getActivity(), R.layout.right_drawer_list_item, dataList);
        mDrawerListView.setAdapter(drawerAdapter);

        return rootView;
    }

    /**
     * Returns false before setUp, because mDrawerLayout is still null.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looks up the fragment's container in the activity's view tree, so it must be called
        // after the activity's layout is set.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.right_shadow, GravityCompat.END);

        // A transparent scrim leaves the content behind the open drawer undimmed.
        mDrawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
        // Clears any drawer listener, so the fragment gets no open or close events.
        mDrawerLayout.setDrawerListener(null);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface RightDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onRightDrawerItemSelected(int position);
        /**
         * North-fixed, screen-offset, xtk-bar, proy, alarm, true-motion and rings callbacks arrive
         * after the fragment has already switched that button's icon or tint.
         */
        void onNorthFixedClick();
        void onScreenOffsetClick();
        void onXtkBarClick();
        void onProyClick();
        void onAlarmClick();
        void onTrueMotionClick();
        void onRingsClick();
        void onSharePosClick();
        /**
         * nightMode is the MODE_NIGHT_ constant chosen by switchInvertButton, the one after the
         * current mode in its cycle.
         */
        void onNightModeChange(int nightMode);

        void onBrightnessClick();

    }

    /**
     * Records the position, checks the row, closes the drawer, then notifies the host. Each step
     * is skipped while its object is null, so this is safe to call before onCreateView, before
     * setUp or while detached.
     */
    public void selectItem(int position) {
        mCurrentSelectedPosition = position;

        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onRightDrawerItemSelected(position);
        }
    }

    /**
     * Opens by gravity END, while closeDrawer uses the container view; both address the end-edge
     * drawer that setUp set the shadow on.
     */
    public void openDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.END);
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time when the host does not implement RightDrawerCallbacks, instead
            // of on the first click.
            mCallbacks = (RightDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops selectItem from calling a detached activity; the button
        // handlers do not check it for null.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate through the same key.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Falls back to MODE_NIGHT_FOLLOW_SYSTEM when no value is stored.
        int currentNightMode = dayNightPrefs.getInt("night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        // Configurar el botón según el estado actual
        if (currentNightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            invertButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.baseline_hdr_auto_24));
        } else if (currentNightMode == AppCompatDelegate.MODE_NIGHT_NO) {
            invertButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.baseline_light_mode_24));
        } else if (currentNightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            invertButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.baseline_dark_mode_24));
        }
    }
}
