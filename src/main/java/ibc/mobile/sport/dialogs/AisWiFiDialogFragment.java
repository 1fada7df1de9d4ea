/*
 * Collects the address, port, AIS mode and transport protocol of a WiFi AIS source and passes them
 * to the host activity, which must implement OnAisWifiConnectListener. onCreate opens the settings
 * store and builds the list of preset devices. onCreateDialog fills the form from the stored
 * values and lets a preset or the default button overwrite address and port. On connect it saves
 * the form back before calling onAisWifiConnect. Mode and protocol are stored as small integer
 * codes that are mapped to and from the radio buttons in both directions.
 */
package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;
import ibc.mobile.sport.adapters.AisDeviceAdapter;
import ibc.mobile.sport.models.AisDeviceModel;
import ibc.mobile.sport.services.WifiAISManager;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.utils.Validation;

import java.util.ArrayList;
import java.util.List;

/**
 * AisWiFiDialogFragment
 * Dialogs are the most intuitive user interface (UI) metaphor for handling special-case requests.
 * Their only effect on a layout is to introduce a new Window that may or may not fill the screen.
 * The reason to use a dialog fragment instead of a single dialog object is that the fragment can
 * manage the state of a dialog across instantiations and control the dialog appearance.
 */
public class AisWiFiDialogFragment extends DialogFragment {

    /**
     * Name of the private preferences file; the constants below are the stored key strings, so
     * renaming any of them drops values saved earlier.
     */
    public static final String AIS_WIFI_SETTINGS = "ais_wifi_settings";
    public static final String SERVER_ADDRESS = "ais_server_port";
    public static final String SERVER_PORT = "ais_server_address";
    /**
     * Stored codes: 0 ship, 1 device, 2 internal.
     */
    public static final String AIS_MODE = "ais_mode";
    /**
     * Stored codes: 0 TCP, 1 UDP.
     */
    public static final String PROTOCOL = "protocol";

    /**
     * Address and port written into the form by the default values button.
     */
    private static final String DEFAULT_IP = "192.168.1.1";
    private static final String DEFAULT_PORT = "8888";
    /**
     * Entries shown in the spinner, rebuilt on each onCreate.
     */
    private List<AisDeviceModel> deviceList;
    /**
     * Wraps the AIS WiFi preferences file; created in onCreate and written only through save() on
     * connect.
     */
    private PreferencesFacade prefFacade;
    private OnAisWifiConnectListener mCallback;

    // Container Activity must implement this interface
    public interface OnAisWifiConnectListener {

        void onAisWifiConnect(String ipAddress, String port, WifiAISManager.AISMode mode, Integer protocol);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnAisWifiConnectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAisWifiConnectListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a late connect click, which checks for null, doesn't reach a detached
        // host.
        mCallback = null;
    }

    public static AisWiFiDialogFragment newInstance() {
        AisWiFiDialogFragment frag = new AisWiFiDialogFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog, so the facade and device list are ready when the
        // form is filled.
        SharedPreferences prefdAis = getActivity().getSharedPreferences(AIS_WIFI_SETTINGS, Context.MODE_PRIVATE);
        prefFacade = new AndroidPreferences(prefdAis);

        initializeDeviceList();
    }

    private void initializeDeviceList() {
        deviceList = new ArrayList<>();
        // Unlike the device presets, the first entry is built with the shorter constructor; the
        // selection listener copies address and port only from entries whose model is non-empty.
        deviceList.add(new AisDeviceModel("Seleccione un dispositivo", "", "", 0));
        // Each preset carries an address and port that selecting it copies into the form.
        deviceList.add(new AisDeviceModel("BASE-AIS", "Pilot Plug PPU-W2", "device_baseais_pilotplug", "192.168.4.1", 2222));
        deviceList.add(new AisDeviceModel("BASE-AIS", "Receiver RS WiFi", "device_baseais_receiver", "192.168.4.1", 2222));
        deviceList.add(new AisDeviceModel("Pilotstech", "Pilot Plug v1", "device_aw2016", "192.168.2.1", 8888));
        deviceList.add(new AisDeviceModel("Pilotstech", "Pilot Plug v0/AW2016", "device_aw2016", "192.168.1.1", 8888));
        deviceList.add(new AisDeviceModel("Pilotstech", "Pilot Plug KSN11-B/C", "device_ksn11b", "192.168.2.1", 8888));
        deviceList.add(new AisDeviceModel("Pilotstech", "Pilot Plug KSN11-W/F/FU", "device_ksn11w", "192.168.1.1", 8888));
        deviceList.add(new AisDeviceModel("Pilotstech", "Receiver KSN55-C", "device_ksn55c", "192.168.2.1", 8888));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout = layoutInflater.inflate(R.layout.fragment_dialog_ais_wifi_new, (ViewGroup) getActivity().findViewById(R.id.aisWifiDialogRoot));

        final EditText ipView = (EditText) layout.findViewById(R.id.serverIp);
        final EditText portView = (EditText) layout.findViewById(R.id.serverPort);
        Button defaultButton = (Button) layout.findViewById(R.id.defaultValuesButton);
        final Spinner defaultSpinner = (Spinner) layout.findViewById(R.id.defaultSpinner);
        final RadioGroup aisModeRadio = (RadioGroup) layout.findViewById(R.id.aisModeRadio);
        final RadioGroup aisProtocolRadio = (RadioGroup) layout.findViewById(R.id.aisProtocolRadio);

        //Set preferences (data saved from last session).
        ipView.setText(prefFacade.getString(SERVER_ADDRESS, ""));
        // The fields start from the last saved values, or empty when nothing has been saved.
        portView.setText(prefFacade.getString(SERVER_PORT, ""));

        // An unknown stored code leaves the radio group as the layout defines it; the protocol
        // group below behaves the same way.
        if (prefFacade.getInt(AIS_MODE, 0) == 0) {
            aisModeRadio.check(R.id.aisModeShipRadio);
        } else if (prefFacade.getInt(AIS_MODE, 0) == 1) {
            aisModeRadio.check(R.id.aisModeDeviceRadio);
        } else if (prefFacade.getInt(AIS_MODE, 0) == 2) {
            aisModeRadio.check(R.id.aisModeInternalRadio);
        }
        if (prefFacade.getInt(PROTOCOL, 0) == 0) {
            aisProtocolRadio.check(R.id.aisTCPRadio);
        } else if (prefFacade.getInt(PROTOCOL, 0) == 1) {
            aisProtocolRadio.check(R.id.aisUDPRadio);
        }
        //---
        defaultSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // An entry with an empty model leaves both fields unchanged, so choosing it keeps
                // whatever the form already holds.
                AisDeviceModel selectedDevice = (AisDeviceModel) defaultSpinner.getSelectedItem();
                if (!selectedDevice.getModel().equals("")) {
                    ipView.setText(selectedDevice.getIp());
                    portView.setText(selectedDevice.getPort().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<AisDeviceModel> arrayAdapter = new AisDeviceAdapter(requireActivity(),
                android.R.layout.simple_spinner_item,
                deviceList);
        defaultSpinner.setAdapter(arrayAdapter);

        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ipView.setText(DEFAULT_IP);
                portView.setText(DEFAULT_PORT);
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getActivity().getResources().getString(R.string.title_ais_wifi_connection))
                .setPositiveButton(getResources().getString(R.string.button_connect), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Check text fields.
                        boolean validate = true;
                        // Both address and port must be non-empty; otherwise the button's default
                        // dismissal closes the dialog with nothing saved and no callback.
                        if (!Validation.hasText(ipView)) validate = false;
                        if (!Validation.hasText(portView)) validate = false;
                        if (validate) {
                            try {
                                // Saving and notifying continue after the dismiss, reading the
                                // views captured above.
                                dialog.dismiss();
                                //Set preferences.
                                prefFacade.putString(SERVER_ADDRESS, ipView.getText().toString());
                                prefFacade.putString(SERVER_PORT, portView.getText().toString());
                                // A mode or protocol code is written only when one of its radios
                                // is checked; otherwise the old stored code stays.
                                if (aisModeRadio.getCheckedRadioButtonId() == R.id.aisModeShipRadio) {
                                    prefFacade.putInt(AIS_MODE, 0);
                                } else if (aisModeRadio.getCheckedRadioButtonId() == R.id.aisModeDeviceRadio) {
                                    prefFacade.putInt(AIS_MODE, 1);
                                } else if (aisModeRadio.getCheckedRadioButtonId() == R.id.aisModeInternalRadio) {
                                    prefFacade.putInt(AIS_MODE, 2);
                                }
                                if (aisProtocolRadio.getCheckedRadioButtonId() == R.id.aisTCPRadio) {
                                    prefFacade.putInt(PROTOCOL, 0);
                                } else if (aisProtocolRadio.getCheckedRadioButtonId() == R.id.aisUDPRadio) {
                                    prefFacade.putInt(PROTOCOL, 1);
                                }
                                // Commits the edits; an exception in this block is logged and the
                                // callback below still runs.
                                prefFacade.save();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            //Notify activity to connect to wifi device.
                            if (mCallback != null) {
                                // SHIP_AIS is also used when no mode radio is checked.
                                WifiAISManager.AISMode mode = WifiAISManager.AISMode.SHIP_AIS;
                                switch (aisModeRadio.getCheckedRadioButtonId()) {
                                    case R.id.aisModeDeviceRadio:
                                        mode = WifiAISManager.AISMode.DEVICE_AIS;
                                        break;
                                    case R.id.aisModeInternalRadio:
                                        mode = WifiAISManager.AISMode.DEVICE_AIS_GPS_IN;
                                        break;
                                    case R.id.aisModeShipRadio:
                                        mode = WifiAISManager.AISMode.SHIP_AIS;
                                        break;
                                }
                                // Any state other than the TCP radio being checked, including no
                                // selection, sends 1, the UDP code.
                                Integer protocol = aisProtocolRadio.getCheckedRadioButtonId() == R.id.aisTCPRadio ? 0 : 1;
                                mCallback.onAisWifiConnect(ipView.getText().toString(), portView.getText().toString(), mode, protocol);
                            }
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
        // Button colours are set once the dialog is shown, when its buttons exist.
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondary));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));
        });
        return dialog;
    }

}
