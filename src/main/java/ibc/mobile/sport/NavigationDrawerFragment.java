package ibc.mobile.sport;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import ibc.mobile.sport.adapters.CustomDrawerAdapter;
import ibc.mobile.sport.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Menú lateral izquierdo (pantallas). La actividad no agrega ningún fragmento al inicio, así que
 * en la primera creación se selecciona la posición 0 (mapa).
 */
public class NavigationDrawerFragment extends Fragment {

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    private int mCurrentSelectedPosition = 0;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Al recrearse, el FragmentManager ya restaura la pantalla que se estaba mostrando.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        } else {
            selectItem(mCurrentSelectedPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView = (ListView) rootView.findViewById(R.id.navigationDrawerListView);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // Posiciones que entiende ITripActivity.onNavigationDrawerItemSelected:
        // 0 mapa, 1 info, 2 lista de navegación, 3 mapas base, 4 login web por QR.
        List<DrawerItem> dataList = new ArrayList<DrawerItem>();
        dataList.add(new DrawerItem(getString(R.string.title_map), R.drawable.ic_baseline_map_24));
        dataList.add(new DrawerItem(getString(R.string.title_boxes), R.drawable.ic_baseline_grid_view_24));
        dataList.add(new DrawerItem(getString(R.string.title_routing), R.drawable.ic_baseline_list_24));
        dataList.add(new DrawerItem(getString(R.string.title_layers), R.drawable.ic_baseline_layers_24));
        dataList.add(new DrawerItem(getString(R.string.title_qr_login), R.drawable.ic_baseline_qr_code_24));
        mDrawerListView.setAdapter(new CustomDrawerAdapter(getActivity(), R.layout.right_drawer_list_item, dataList));
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return rootView;
    }

    /**
     * Debe llamarse con el layout de la actividad ya creado: une el menú al DrawerLayout y al
     * botón de navegación de la toolbar.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // addDrawerListener: RightDrawerFragment.setUp llama setDrawerListener(null) después, y
        // eso sólo quita el listener puesto con setDrawerListener.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    /**
     * Llama a la actividad en forma sincrónica; quien llama puede ejecutar
     * executePendingTransactions() a continuación.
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
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    public void uncheckAll() {
        if (mDrawerListView.getCheckedItemPosition() != ListView.INVALID_POSITION) {
            mDrawerListView.setItemChecked(mDrawerListView.getCheckedItemPosition(), false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
