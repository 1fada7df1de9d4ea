/*
 * Lets the user browse folders in a grid and pick a file, returning its absolute path to the
 * caller as the activity result. onResume reads the last folder from private preferences, falling
 * back to "/" when the stored path is absent or no longer a folder. browseToCurrentDirectory lists
 * and sorts that folder and hands the array to the icon adapter. onItemClick either descends into
 * a folder or checks the file against the selection filter. onPause writes the current folder
 * back, so the next launch opens where the user left off. The two filters are static, so they must
 * be set before the activity starts and stay in force for later launches until replaced.
 */
package ibc.mobile.sport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ibc.mobile.sport.adapters.FilePickerIconAdapter;
import ibc.mobile.sport.filters.ValidFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Explorador de archivos. Muestra las carpetas y los archivos que deja pasar el filtro de
 * visualización; al elegir un archivo aceptado por el filtro de selección devuelve RESULT_OK con
 * su ruta absoluta en el extra "selectedFile". La carpeta actual se recuerda entre usos.
 */
public class FilePicker extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String PREFERENCES_FILE = "FilePicker";
    private static final String CURRENT_DIRECTORY = "currentDirectory";
    private static final String SELECTED_FILE = "selectedFile";

    /**
     * When null, every entry of the folder is listed.
     */
    private static FileFilter fileDisplayFilter;
    /**
     * When null, any file may be chosen. Otherwise a rejected file keeps the picker open and shows
     * the filter's error message.
     */
    private static ValidFileFilter fileSelectFilter;

    // Carpetas primero, luego por nombre sin distinguir mayúsculas.
    private static final Comparator<File> FILE_ORDER = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            // For example, a folder "zeta" precedes the file "alpha.map", and "alpha.map" precedes
            // "Beta.map" even though plain compareTo would put uppercase B first.
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    private File currentDirectory;
    /**
     * What the grid shows, indexed exactly by adapter position, including the parent entry at 0
     * when there is one.
     */
    private File[] files;
    private FilePickerIconAdapter filePickerIconAdapter;

    public static void setFileDisplayFilter(FileFilter fileDisplayFilter) {
        FilePicker.fileDisplayFilter = fileDisplayFilter;
    }

    public static void setFileSelectFilter(ValidFileFilter fileSelectFilter) {
        FilePicker.fileSelectFilter = fileSelectFilter;
    }

    /**
     * Lets callers preset the starting folder. onPause overwrites it with wherever the user ends
     * up.
     */
    public static void setCurrentDirectory(Context context, String directory) {
        context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE).edit()
                .putString(CURRENT_DIRECTORY, directory).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        filePickerIconAdapter = new FilePickerIconAdapter(this);
        GridView gridView = (GridView) findViewById(R.id.filePickerView);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(filePickerIconAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        // A stored folder that was deleted or unmounted falls back to the root instead of listing
        // nothing.
        currentDirectory = new File(preferences.getString(CURRENT_DIRECTORY, "/"));
        if (!currentDirectory.isDirectory()) {
            currentDirectory = new File("/");
        }
        browseToCurrentDirectory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here also covers the case where the activity finishes after a pick, so the folder
        // of the chosen file is remembered.
        setCurrentDirectory(this, currentDirectory.getAbsolutePath());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Because position 0 holds the parent folder, tapping ".." goes through the directory
        // branch and moves up one level.
        File selectedFile = files[position];
        if (selectedFile.isDirectory()) {
            currentDirectory = selectedFile;
            browseToCurrentDirectory();
        } else if (fileSelectFilter == null || fileSelectFilter.accept(selectedFile)) {
            setResult(RESULT_OK, new Intent().putExtra(SELECTED_FILE, selectedFile.getAbsolutePath()));
            finish();
        } else {
            // Reached only when fileSelectFilter is non-null and rejected the file.
            Toast.makeText(this, fileSelectFilter.getErrorMsg(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Con carpeta padre, la posición 0 queda reservada para ".." (el adaptador la dibuja así) y
     * contiene la carpeta padre.
     */
    private void browseToCurrentDirectory() {
        setTitle(currentDirectory.getAbsolutePath());
        // listFiles returns null when the folder cannot be read, which is handled below.
        File[] content = fileDisplayFilter == null ? currentDirectory.listFiles()
                : currentDirectory.listFiles(fileDisplayFilter);
        if (content == null) {
            // Carpeta sin permiso de lectura
            content = new File[0];
        }
        Arrays.sort(content, FILE_ORDER);

        // The root has no parent, so "/" gets no ".." entry and its listing starts at position 0.
        File parent = currentDirectory.getParentFile();
        if (parent != null) {
            // A folder with 3 entries gives a 4-element array: the parent at 0 and the sorted
            // entries at 1 to 3.
            files = new File[content.length + 1];
            files[0] = parent;
            System.arraycopy(content, 0, files, 1, content.length);
        } else {
            files = content;
        }
        // The flag tells the adapter whether position 0 is the parent, so it can draw it as "..".
        filePickerIconAdapter.setFiles(files, parent != null);
        filePickerIconAdapter.notifyDataSetChanged();
    }
}
