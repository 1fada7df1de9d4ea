/*
 * Builds a two-page tab screen: onCreateView inflates the layout, then onViewCreated finds the
 * pager and tabs, installs a ViewPagerAdapter, lets TabLayoutMediator title each tab by position,
 * and listens for page changes. The adapter creates each page fragment on demand under this
 * fragment's child fragment manager, which is where the page-change callback looks page 0 up
 * again. Positions 0 and 1 mean the same pages in the adapter, the tab titles and the callback, so
 * all three must change together.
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
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import ibc.mobile.sport.R;

/**
 * Hosts two tabs in a ViewPager2: local tracks at position 0 and cloud tracks at position 1.
 */
public class TracksFragment extends Fragment {
    private ViewPager2 viewPager;

    public TracksFragment() {
        // Required empty public constructor
    }

    public static TracksFragment newInstance() {
        return new TracksFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_tracks, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.view_pager);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // The first colour is for unselected tabs, the second for the selected one.
        tabLayout.setTabTextColors(
                ContextCompat.getColor(requireContext(), R.color.colorBorder),
                ContextCompat.getColor(requireContext(), R.color.colorSecondary)
        );

        // Passing this fragment puts the pages in its child fragment manager, which is where
        // onPageSelected looks them up.
        viewPager.setAdapter(new ViewPagerAdapter(this));

        // attach comes after setAdapter because TabLayoutMediator needs the pager's adapter when
        // it attaches.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(position == 0 ? R.string.label_tracks : R.string.label_cloud)).attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Returning to the local tab reloads it (a cloud track may have been installed)
                // and scrolls to the top. FragmentStateAdapter tags each page "f" + position.
                if (position == 0) {
                    Fragment fragment = getChildFragmentManager().findFragmentByTag("f" + 0);
                    // The instanceof test is also false when findFragmentByTag returns null
                    // because page 0 has no fragment yet.
                    if (fragment instanceof TracksLocalFragment) {
                        ((TracksLocalFragment) fragment).restartLoader();
                        ((TracksLocalFragment) fragment).scrollToTop();
                    }
                }
            }
        });
    }

    /**
     * Null until onViewCreated has run.
     */
    public ViewPager2 getViewPager() {
        return viewPager;
    }

    private static class ViewPagerAdapter extends FragmentStateAdapter {
        public ViewPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return position == 0 ? TracksLocalFragment.newInstance() : TracksCloudFragment.newInstance();
        }

        @Override
        public int getItemCount() {
            // Must stay 2 to match the two branches of createFragment and the two tab titles.
            return 2;
        }
    }
}
