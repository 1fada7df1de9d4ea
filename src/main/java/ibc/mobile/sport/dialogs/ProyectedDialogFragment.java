/*
 * Lets the user pick two settings: a projection factor from five radio choices (30, 60, 120, 300
 * or 600) and a quantity from 1 to 4. Each change is written straight to the default shared
 * preferences. onCreateView inflates a custom layout, initializes the controls from stored values,
 * and wires listeners that commit on every change, while the continue button only dismisses.
 * onDismiss then notifies the host through onProyectedDialogDismiss, so the host can reread the
 * stored values.
 */
package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;

public class ProyectedDialogFragment extends DialogFragment {
    public static final String PROYECTED_KEY = "proyected";
    private Button continueButton;
    private NumberPicker proyQuantityPicker;
    private RadioGroup proyRadio;
    /**
     * Default shared preferences, loaded in onCreateView. The keys proyected_factor and
     * proyected_quantity are read to initialize the controls and are written by their listeners.
     */
    private SharedPreferences preferences;
    
    // Use this instance of the interface to deliver action events
    private OnProyectedDialogListener mCallback;
    
    // Override the Fragment.onAttach() method to bind the host activity as the listener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mCallback = (OnProyectedDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                                                 + " must implement OnAisWifiConnectListener");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }
    
    /**
     * No arguments are stored, because all state comes from shared preferences.
     */
    public static ProyectedDialogFragment newInstance() {
        ProyectedDialogFragment fragment = new ProyectedDialogFragment();
        
        return fragment;
    }
    
    /**
     * Called when the dialog is dismissed.
     *
     * @param dialog The dialog box.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        try {
            // Removes the fragment along with its dialog, swallowing any failure so that the host
            // is still told below.
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCallback != null) {
            mCallback.onProyectedDialogDismiss();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
        // One editor is shared by both listeners. Each commit() writes synchronously, so a value
        // is stored before the dialog closes.
        final SharedPreferences.Editor editor = preferences.edit();
        
        View view = inflater.inflate(R.layout.pref_proy_dialog, container);
        proyQuantityPicker = (NumberPicker) view.findViewById(R.id.proyQuantityPicker);
        proyRadio = (RadioGroup) view.findViewById(R.id.proyRadio);
        continueButton = (Button) view.findViewById(R.id.continueButton);
        
        // The range is set before setValue below so that the stored quantity, 2 by default, falls
        // within 1 to 4.
        proyQuantityPicker.setMaxValue(4);
        proyQuantityPicker.setMinValue(1);
        
        // The factor defaults to 60 when unset. A stored value outside 30, 60, 120, 300 and 600
        // leaves no radio checked, and the preference keeps that value until a choice is made.
        if (preferences.getInt("proyected_factor", 60) == 30)
            proyRadio.check(R.id.proy30Radio);
        else if (preferences.getInt("proyected_factor", 60) == 60) proyRadio.check(R.id.proy60Radio);
        else if (preferences.getInt("proyected_factor", 60) == 120)
            proyRadio.check(R.id.proy120Radio);
        else if (preferences.getInt("proyected_factor", 60) == 300)
            proyRadio.check(R.id.proy300Radio);
        else if (preferences.getInt("proyected_factor", 60) == 600)
            proyRadio.check(R.id.proy600Radio);
        
        proyQuantityPicker.setValue(preferences.getInt("proyected_quantity", 2));
        
        proyRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                // Each radio id maps to its factor; for example, choosing proy120Radio stores 120.
                // An id outside these five stores nothing but still commits.
                if (id == R.id.proy30Radio) editor.putInt("proyected_factor", 30);
                else if (id == R.id.proy60Radio) editor.putInt("proyected_factor", 60);
                else if (id == R.id.proy120Radio) editor.putInt("proyected_factor", 120);
                else if (id == R.id.proy300Radio) editor.putInt("proyected_factor", 300);
                else if (id == R.id.proy600Radio) editor.putInt("proyected_factor", 600);
                editor.commit();
            }
        });
        
        proyQuantityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The new quantity is committed on each change, so every step of the picker is
                // saved immediately.
                editor.putInt("proyected_quantity", newVal);
                editor.commit();
            }
        });
        
        // Drops the dialog's title bar because the custom layout supplies its own content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses, since the values are already saved; onDismiss then notifies the
                // host.
                dismiss();
            }
        });
        
        return view;
    }
    
    /**
     * Implemented by the host and called from onDismiss after the settings have been stored.
     */
    public interface OnProyectedDialogListener {
        void onProyectedDialogDismiss();
    }
}
