/*
 * Fills a dropdown with loaded files and shows their names without the extension. Position 0 is
 * drawn in the hint layout with the full name of its file, and the other positions use the file
 * row layout. The closed spinner falls back to ArrayAdapter's view, built from the constructor's
 * resource.
 */
package ibc.mobile.sport.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ibc.mobile.sport.R;
import ibc.mobile.sport.models.FileModel;

import java.util.List;

/*
 * Adaptador para llenar Dropdown con los FileModel cargados
 */

public class FileAdapter extends ArrayAdapter<FileModel> {

    private int resourceId;
    private List<FileModel> files;
    private Context context;

    /**
     * The list is kept by reference and shared with ArrayAdapter, so later changes to it show once
     * the adapter is notified.
     */
    public FileAdapter(Context context, int resource, List<FileModel> objects) {

        super(context, resource, objects);
        this.files = objects;
        this.context = context;
        this.resourceId = resource;
    }

    @Override
    public FileModel getItem(int position) {

        return files.get(position);
    }

    @Override
    public int getCount() {

        return this.files.size();
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    /**
     * Define aspecto de rows para el desplegable superior
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        try {

            // Unlike the other rows, the first entry keeps its full name, extension included.
            if (position == 0) {
                view = ((Activity) context).getLayoutInflater()
                        .inflate(R.layout.spinner_hint_text, parent, false);
                TextView hintTextView = (TextView) view.findViewById(R.id.hintTextView);
                FileModel file = getItem(position);
                hintTextView.setText(file.getName());

            } else {

                view = ((Activity) context).getLayoutInflater().inflate(R.layout.spinner_file_row, parent, false);
                FileModel file = getItem(position);
                TextView nameView = (TextView) view.findViewById(R.id.nameView);

                //Quita la extension. Si no encuentra ".", devuelve el input sin cambio.
                String setName = file.getName().contains(".") ? file.getName().substring(0, file.getName().lastIndexOf('.')) : file.getName();
                // Only the last extension is cut: "route.v2.gpx" shows as "route.v2", and
                // ".hidden" shows as an empty name because its only dot is at index 0.
                nameView.setText(setName);

                if (position == 0) {

                    nameView.setTypeface(null, Typeface.BOLD);

                } else {

                    nameView.setTypeface(null, Typeface.NORMAL);

                }
            }

        } catch (Exception e) {

            // Exceptions, such as a null name, are printed, and the partly built row or the
            // convertView is returned.
            e.printStackTrace();
        }
        return view;
    }
}
