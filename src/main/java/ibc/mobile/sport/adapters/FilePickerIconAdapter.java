/*
 * Feeds a file picker with one TextView per entry, each showing a name under an icon. The icon
 * marks a folder, a file or, in the first slot, the way back to the parent folder. setFiles
 * supplies the entries, and the adapter shows nothing until it has been called.
 */
package ibc.mobile.sport.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ibc.mobile.sport.R;

import java.io.File;

/**
 * Adaptador de archivos con iconos de carpeta y de carpeta previa
 */

public class FilePickerIconAdapter extends BaseAdapter {

    private final Context context;
    private File[] files;
    private boolean hasParentFolder;
    private TextView textView;
    private File currentFile;

    public FilePickerIconAdapter(Context context) {
        super();

        this.context = context;
    }

    public int getCount() {

        // Returns zero before setFiles has run, since files starts out null.
        if (files == null) {

            return 0;
        }
        return files.length;
    }

    public Object getItem(int index) {
        return files[index];
    }

    public long getItemId(int index) {
        return index;
    }

    public View getView(int index, View convertView, ViewGroup parent) {

        if (convertView instanceof TextView) {

            textView = (TextView) convertView;

        } else {

            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setPadding(5,10,5,10);
        }

        // With hasParentFolder set, slot 0 always shows ".." and files[0] is never drawn, so the
        // caller's array needs an entry reserved at that index.
        if (index == 0 && hasParentFolder) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.file_picker_back, 0, 0);
            textView.setText("..");

        } else {

            currentFile = files[index];
            if (currentFile.isDirectory()) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.file_picker_folder, 0, 0);

            } else {

                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_file, 0, 0);

            }

            textView.setText(currentFile.getName());
        }

        return textView;
    }

    public void setFiles(File[] files, boolean hasParentFolder) {

        // The array is cloned, so later changes to the caller's array do not alter the shown
        // entries; observers are not notified here.
        this.files = files.clone();
        this.hasParentFolder = hasParentFolder;
    }
}
