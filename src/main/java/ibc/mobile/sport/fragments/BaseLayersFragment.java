/*
 * Lets the user pick a base map from a radio group and stores the choice as an index in the
 * activity-scoped ITripViewModel, so other fragments of the same activity read the same value. The
 * view is synced from the model when it is created, then the listener writes each new choice back.
 */
package ibc.mobile.sport.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import ibc.mobile.sport.R;
import ibc.mobile.sport.viewmodels.ITripViewModel;

public class BaseLayersFragment extends Fragment {
	
	private ITripViewModel iTripViewModel;
	private RadioGroup baseLayerRadioGroup; 

    public static BaseLayersFragment newInstance() {
        
    	BaseLayersFragment fragment = new BaseLayersFragment();
        return fragment;
    }
    
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Scoped to the activity, not this fragment, so the choice is shared and survives this
        // fragment being replaced.
        iTripViewModel = new ViewModelProvider(requireActivity()).get(ITripViewModel.class);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	View rootView = (View)inflater.inflate(R.layout.fragment_base_layers, container, false);

    	return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        
        baseLayerRadioGroup = (RadioGroup)view.findViewById(R.id.baseLayerRadioGroup);
        
        final int currentBaseLayer = iTripViewModel.getCurrentBaseMap();
        
        // Maps index 0 to 3 to a radio button; any other value leaves none checked.
        if(currentBaseLayer == 0) {

            baseLayerRadioGroup.check(R.id.layerWorldRadio);
        }
        else if(currentBaseLayer == 1) {

            baseLayerRadioGroup.check(R.id.layerOsmRadio);
        }
        else if(currentBaseLayer == 2) {

            baseLayerRadioGroup.check(R.id.layerITripRadio);
        }
        else if(currentBaseLayer == 3) {

            baseLayerRadioGroup.check(R.id.layerEsriRadio);
        }

        // Attached after the initial check, so restoring the saved choice doesn't write it back to
        // the model.
        baseLayerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Index 0 only updates the current base map; 1 to 3 also record themselves as the
                // last online map, so choosing the Esri radio stores 3 in both.
                if(checkedId == R.id.layerWorldRadio) {

                    iTripViewModel.setCurrentBaseMap(0);
                }
                else if(checkedId == R.id.layerOsmRadio) {

                    iTripViewModel.setCurrentBaseMap(1);
                    iTripViewModel.setLastOnlineMap(1);
                }
                else if(checkedId == R.id.layerITripRadio) {

                    iTripViewModel.setCurrentBaseMap(2);
                    iTripViewModel.setLastOnlineMap(2);
                }
                else if(checkedId == R.id.layerEsriRadio) {

                    iTripViewModel.setCurrentBaseMap(3);
                    iTripViewModel.setLastOnlineMap(3);
                }
            }
        });

    }

}
