/*
 * Fills the dropdown for choosing an AIS device. Position 0 is always a hint row with a fixed
 * prompt, and each later position shows the brand, model, IP, port and icon of the device at that
 * index. The list passed in is shared with ArrayAdapter and read directly here, so its element at
 * index 0 acts as a placeholder that the dropdown never displays. The context must be an Activity,
 * because rows are inflated through its layout inflater.
 */
package ibc.mobile.sport.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.sport.R;
import ibc.mobile.sport.models.AisDeviceModel;

import java.util.List;

/**
 * Adaptador para llenar Dropdown para selección de Dispositivo AIS
 */

public class AisDeviceAdapter extends ArrayAdapter<AisDeviceModel> {

    private int resourceId;
    private List<AisDeviceModel> devices;
    private Context context;

    /**
     * resource is passed to ArrayAdapter, which uses it for the closed spinner view because
     * getView is not overridden here.
     */
    public AisDeviceAdapter(Context context, int resource, List<AisDeviceModel> objects) {

        super(context, resource, objects);
        this.devices = objects;
        this.context = context;
        this.resourceId = resource;
    }

    @Override
    public AisDeviceModel getItem(int i) {

        return devices.get(i);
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

        // A new row is inflated on every call and convertView is never reused, so hint and device
        // layouts cannot be mixed up.
        try {

            if (position == 0) {
                view = ((Activity) context).getLayoutInflater()
                        .inflate(R.layout.spinner_hint_text, parent, false);
                TextView hintTextView = (TextView) view.findViewById(R.id.hintTextView);
                hintTextView.setText("Seleccione un dispositivo");

            } else {

                view = ((Activity) context).getLayoutInflater().inflate(R.layout.spinner_device_row, parent, false);
                AisDeviceModel device = getItem(position);

                TextView brandView   = (TextView) view.findViewById(R.id.brandView);
                TextView modelView   = (TextView) view.findViewById(R.id.modelView);
                TextView ipLabelView = (TextView) view.findViewById(R.id.ipLabelView);
                TextView portLabelView = (TextView) view.findViewById(R.id.portLabelView);
                ImageView imageView      = (ImageView) view.findViewById(R.id.imageView);

                brandView.setText(device.getBrand());
                modelView.setText(device.getModel());
                ipLabelView.setText("IP: " + device.getIp());
                // getPort must not be null, since calling toString on it throws; the catch below
                // then returns a partly filled row.
                portLabelView.setText("PORT: " + device.getPort().toString());

                //Carga el icono del dispositivo por nombre de recurso
                if (device.getImage() != null && !device.getImage().equals("")) {

                    // The image field holds a drawable resource name looked up in the
                    // app's own package. An unknown name resolves to id 0, getDrawable then
                    // throws, and the icon keeps whatever the freshly inflated layout shows.
                    Drawable drawable = context.getResources().getDrawable(
                            context.getResources().getIdentifier(
                                    context.getPackageName() + ":drawable/" + device.getImage(),
                                    null,
                                    null
                            )
                    );
                    imageView.setImageDrawable(drawable);

                } else {
                    // With no image name, the icon is cleared rather than left at the layout's
                    // default.
                    imageView.setImageDrawable(null);
                }
                if (position == 0) {

                    brandView.setTypeface(null, Typeface.BOLD);

                } else {

                    brandView.setTypeface(null, Typeface.NORMAL);

                }
            }

        } catch (Exception e) {

            // Failures are printed and the row built so far is returned; if inflation itself
            // failed, that is the convertView passed in.
            e.printStackTrace();
        }
        return view;
    }
}
