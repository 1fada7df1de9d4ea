/*
 * Hosts a two-page ViewPager2 with tabs, showing the local POI list on page 0 and the cloud list
 * on page 1. Selecting page 0 reloads the local list and scrolls it to the top. A backup flag from
 * the shared PoisViewModel triggers the same reload. The local page is found by the "f" + id tag
 * that FragmentStateAdapter gives its child fragments.
 */
package ibc.mobile.sport.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.R;
import ibc.mobile.sport.viewmodels.PoisViewModel;

public class PoisFragment extends Fragment {
    private PoisViewModel poisViewModel;
    private ViewPager2 viewPager;
    public PoisFragment() {
        // Required empty public constructor
    }

    public static PoisFragment newInstance() {
        PoisFragment fragment = new PoisFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ITripApplication iTripApplication = (ITripApplication) requireActivity().getApplicationContext();
        // This is the same application-scoped store PoisCloudFragment uses, so both fragments see
        // the same backup and install flags.
        poisViewModel = new ViewModelProvider(iTripApplication, iTripApplication.getViewModelFactory()).get(PoisViewModel.class);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pois, container, false);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.view_pager);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setTabTextColors(
                ContextCompat.getColor(requireContext(), R.color.colorBorder),
                ContextCompat.getColor(requireContext(), R.color.colorSecondary)
        );

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(this);
        viewPager.setAdapter(viewPagerAdapter);

        // The tab labels follow the page order of createFragment: position 0 is local and any
        // other position is cloud.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            if (position == 0) {
                tab.setText(R.string.label_pois);
            } else {
                tab.setText(R.string.label_cloud);
            }
        }).attach();


        // ViewPager2: Register a callback to handle page changes
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Only the local page is refreshed on selection; the cloud page re-runs its search
                // in its own onResume.
                if (position == 0) {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    // FragmentStateAdapter tags each page "f" plus its item id, which by default
                    // is the position; if the page has not been created yet the lookup is null and
                    // the instanceof check skips it.
                    Fragment fragment = fragmentManager.findFragmentByTag("f" + 0);
                    if (fragment instanceof PoisLocalFragment) {
                        ((PoisLocalFragment)fragment).restartLoader();
                        ((PoisLocalFragment)fragment).scrollToTop();
                    }
                }
            }
        });


        poisViewModel.getBackupState().observe(getViewLifecycleOwner(), state -> {
            // Boolean.TRUE.equals treats a null state as false, and resetting the flag first keeps
            // a redelivered true from causing a second reload.
            if(Boolean.TRUE.equals(state)) {
                poisViewModel.setBackupState(false);
                refreshLocalPois();
            }
        });

    }

    /**
     * This returns null before onViewCreated has run; PoisCloudFragment uses it to jump back to
     * page 0.
     */
    public ViewPager2 getViewPager() {
        return viewPager;
    }

    public void refreshLocalPois() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("f" + 0);
        if (fragment instanceof PoisLocalFragment) {
            ((PoisLocalFragment)fragment).restartLoader();
        }
    }

    private static class ViewPagerAdapter extends FragmentStateAdapter {
        public ViewPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Each call builds a new fragment without arguments; the adapter saves and restores
            // page state itself.
            return position == 0 ? PoisLocalFragment.newInstance() : PoisCloudFragment.newInstance();
        }

        @Override
        public int getItemCount() {
            // The count must match the two branches of createFragment and the two tab labels.
            return 2;
        }
    }
}
