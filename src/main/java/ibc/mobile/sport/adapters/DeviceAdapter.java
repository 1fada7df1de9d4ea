/*
 * Fills the spinner that lists the user's own reported devices, showing the manufacturer, model,
 * serial and last use date on each row. Both the closed view and the dropdown treat position 0 as
 * a hint row with a fixed prompt, so the element at index 0 of the list is never displayed and
 * serves as a placeholder. The two views differ only in that the dropdown puts "USO " before the
 * date. The context must be an Activity, because rows are inflated through its layout inflater.
 */
package ibc.mobile.sport.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ibc.mobile.sport.R;
import ibc.mobile.sport.pojo.Device;

import java.util.List;

/**
 * Adaptador para llenar Dropdown con los Devices reportados del Usuario
 */

public class DeviceAdapter extends ArrayAdapter<Device> {

    private int resourceId;
    private List<Device> devices;
    private Context context;

    public DeviceAdapter(Context context, int resource, List<Device> objects) {

        super(context, resource, objects);
        this.devices = objects;
        this.context = context;
        this.resourceId = resource;
    }

    /**
     * Reads straight from the list given at construction, which ArrayAdapter also holds, so
     * changes made to it through either side show here.
     */
    @Override
    public Device getItem(int position) {

        return devices.get(position);
    }

    @Override
    public int getCount() {

        return this.devices.size();
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        try {

            // A fresh view is inflated on each call and convertView is ignored, because hint rows
            // and device rows use different layouts.
            if (position == 0) {
                view = ((Activity) context).getLayoutInflater()
                            .inflate(R.layout.spinner_hint_text, parent, false);
                TextView hintTextView = (TextView) view.findViewById(R.id.hintTextView);
                hintTextView.setText("Seleccione un dispositivo");

            } else {

                view = ((Activity) context).getLayoutInflater().
                                            inflate(R.layout.spinner_own_device_row, parent, false);
                Device device = getItem(position);

                TextView manufacturerView   = (TextView) view.findViewById(R.id.manufacturerView);
                TextView modelView          = (TextView) view.findViewById(R.id.modelView);
                TextView tokenView      = (TextView) view.findViewById(R.id.tokenView);
                TextView lastUseView    = (TextView) view.findViewById(R.id.lastUseView);

                manufacturerView.setText(device.getManufacturer());
                modelView.setText(device.getModel());
                tokenView.setText(device.getSerial());
                // The prefix is added only in the dropdown; when getLastDate returns null, the
                // text reads "USO null".
                lastUseView.setText("USO " + device.getLastDate());
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        try {

            // Keeps the closed spinner showing the prompt while no position after 0 is selected.
            if (position == 0) {

                view = ((Activity) context).getLayoutInflater().
                        inflate(R.layout.spinner_hint_text, parent, false);
                TextView hintTextView = (TextView) view.findViewById(R.id.hintTextView);
                hintTextView.setText("Seleccione un dispositivo");

            } else {

                view = ((Activity) context).getLayoutInflater().
                                        inflate(R.layout.spinner_own_device_row, parent, false);
                Device device = getItem(position);

                TextView manufacturerView   = (TextView) view.findViewById(R.id.manufacturerView);
                TextView modelView          = (TextView) view.findViewById(R.id.modelView);
                TextView tokenView      = (TextView) view.findViewById(R.id.tokenView);
                TextView lastUseView    = (TextView) view.findViewById(R.id.lastUseView);
                manufacturerView.setText(device.getManufacturer());
                modelView.setText(device.getModel());
                tokenView.setText(device.getSerial());
                // The date is shown without the prefix, so the closed spinner shows it bare.
                lastUseView.setText(device.getLastDate());

            }

        } catch (Exception e) {

            // Any failure is printed and swallowed; the returned view is whatever was built before
            // it, or convertView if inflation failed.
            e.printStackTrace();
        }
        return view;
    }
}
