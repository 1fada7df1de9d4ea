/*
 * Shows the bonded Bluetooth devices as rows of name and MAC address, and returns the address of
 * the tapped row to the caller. onCreate sets RESULT_CANCELED before anything else, so leaving
 * without a tap reports cancellation, and it fills the rows and the address list in the same loop
 * so that a clicked position indexes the matching address.
 */
package ibc.mobile.sport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista los dispositivos Bluetooth vinculados (GPS o receptor AIS). Al tocar uno devuelve
 * RESULT_OK con su dirección MAC en EXTRA_DEVICE_ADDRESS. Quien la abre ya verificó los permisos
 * y que el Bluetooth esté encendido.
 */
public class BluetoothGPSList extends AppCompatActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Kept parallel to the adapter rows: index i holds the MAC of row i, which onItemClick relies
     * on.
     */
    private final List<String> addresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_gps_list);
        setTitle(R.string.title_bt_devices);
        // Default result if the user backs out; a tap replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        List<String> rows = new ArrayList<String>();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            rows.add(device.getName() + "\n" + device.getAddress());
            addresses.add(device.getAddress());
        }

        ListView pairedListView = (ListView) findViewById(R.id.pairedDevicesList);
        // With no bonded devices the list is empty, so this view is shown instead.
        pairedListView.setEmptyView((TextView) findViewById(R.id.noDevicesView));
        pairedListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        pairedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The position is a valid index because each row was added together with its
                // address.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
