/*
 * Lists the server map files from the shared DataViewModel and queues background downloads for the
 * ones the user checked. Each press of the update button takes the checked files that are not
 * already downloading, clears their check, and enqueues one unique WorkManager job per file into
 * filesDir/Nautic. Each queued file is marked as downloading in the view model. A second path,
 * used with the system DownloadManager, tracks download ids stored per mapfile in private
 * preferences. When that download succeeds it copies the file from the app's external Downloads
 * folder into the map folder, and it resets the stored id to 0.
 */
package ibc.mobile.sport.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.R;
import ibc.mobile.sport.adapters.MapfilesRecyclerAdapter;
import ibc.mobile.sport.pojo.ServerMapfile;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.viewmodels.DataViewModel;
import ibc.mobile.sport.workers.DownloadWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * This fragment lists the server mapfiles and lets the user
 * download or update the selected ones
 */

public class MapLayersFragment extends Fragment {

  /**
   * Name of the private preferences file that maps each mapfile to its DownloadManager id; 0 means
   * no download is tracked.
   */
  private static final String DOWNLOAD_PREFS = "downloadPrefs";

  private RecyclerView mRecyclerView;

  private PreferencesFacade downloadPrefs;
  private MapfilesRecyclerAdapter mapfilesAdapter;
  private DownloadManager downloadManager;

  private DataViewModel dataViewModel;

  public static MapLayersFragment newInstance() {
    MapLayersFragment fragment = new MapLayersFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The application context is the ViewModelStoreOwner, so this is the same DataViewModel
    // instance InfoFragment uses.
    ITripApplication application = (ITripApplication) requireActivity().getApplicationContext();
    ViewModelProvider.Factory viewModelFactory = application.getViewModelFactory();
    dataViewModel = new ViewModelProvider(application, viewModelFactory).get(DataViewModel.class);
    SharedPreferences sharedPref = getContext().getSharedPreferences(DOWNLOAD_PREFS, Context.MODE_PRIVATE);
    downloadPrefs = new AndroidPreferences(sharedPref);
    downloadManager = (DownloadManager) getContext().getSystemService(Context
        .DOWNLOAD_SERVICE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_map_layers, container, false);
  }

  @Override
  public void onViewCreated(View view,  Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mRecyclerView = view.findViewById(R.id.mapfilesRecyclerView);
    Button updateButton = view.findViewById(R.id.updateButton);

    // Creates the map folder up front so downloads and copies have a destination; mkdirs does
    // nothing if it already exists.
    File mapFolder = new File(getContext().getFilesDir() + "/Nautic");
    mapFolder.mkdirs();

    // build mapfiles adapter
    mapfilesAdapter = new MapfilesRecyclerAdapter(getContext(), new ArrayList<>());
    mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
    mRecyclerView.setAdapter(mapfilesAdapter);

    // Bound to the view lifecycle; each new server list replaces the adapter contents entirely.
    dataViewModel.getMapFilesData().observe(getViewLifecycleOwner(), serverMapFiles -> {
      System.out.println("MAPFILE LIST UPDATED");
      for(ServerMapfile mapFile : serverMapFiles.getServerMapfiles()){
        System.out.println("MAPFILE " + mapFile.getBasename());
      }
      mapfilesAdapter.clear();
      mapfilesAdapter.addAll(serverMapFiles.getServerMapfiles());
      mapfilesAdapter.notifyDataSetChanged();
    });

    // connect update button to method for updating
    updateButton.setOnClickListener(v -> {
      List<ServerMapfile> updateMapfiles = new ArrayList<>();
      for(ServerMapfile mapfile : mapfilesAdapter.getMapfileList()){
        // Unchecking the file and skipping ones already downloading keep a second press from
        // queueing the same file again.
        if(mapfile.isChecked() && !mapfile.isDownloading()){
          mapfile.setChecked(false);
          updateMapfiles.add(mapfile);
        }
      }
      onUpdateMapfiles(updateMapfiles);
    });
  }

  private void onUpdateMapfiles(final List<ServerMapfile> updateMapfiles){
    for(ServerMapfile mapfile : updateMapfiles){
      System.out.println("MAPFILE UPDATING " + mapfile.getBasename());
      // Each selected file is requested by its basename, with its web url passed as the path under
      // the base address.
      downloadFile("https://gis.mapfiles.example", mapfile.getBasename(),
          mapfile.getWeburl());
    }
  }

  /**
   * Packs the request into WorkManager input data and enqueues it as unique work named after the
   * file. A repeat request for the same file replaces the earlier one rather than running
   * alongside it. The returned value is the constant -1, not a download id.
   */
  private long downloadFile(final String baseUrl, final String fileName, final String webUrl) {
    // create download request via worker
    Data workData = new Data.Builder()
        .putString("baseUrl", baseUrl)
        .putString("destPath", requireContext().getFilesDir() + "/Nautic")
        .putString("fileName", fileName)
        .putString("filePath", webUrl)
        .build();
    OneTimeWorkRequest downloadWorker = new OneTimeWorkRequest.Builder(DownloadWorker.class)
        .setInputData(workData)
        .build();
    // Cancels any earlier job under this file name before the new one is enqueued.
    WorkManager.getInstance(requireContext()).cancelUniqueWork(fileName);
    WorkManager.getInstance(requireContext()).enqueueUniqueWork(fileName,
        ExistingWorkPolicy.REPLACE, downloadWorker);
    // The downloading flag is what makes the update button skip this file while the job is
    // pending.
    dataViewModel.changeDownloadingMapfileState(fileName, true);
    return -1;
  }

  /**
   * checks whether a mapfile download has completed (do copy call) or
   * is still running (do nothing)
   * @param mapfile mapfile to check
   * @return true if download is still running or pending, false otherwise
   */
  private boolean isDownloadRunning(ServerMapfile mapfile) {
    DownloadManager mgr = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    // With no stored id the query uses 0, finds no row, and the method returns false.
    Long downloadId = downloadPrefs.getLong(mapfile.getMapfile(), 0);
    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
    Cursor cur = mgr.query(query);
    boolean isRunning = false;
    if (cur.moveToFirst()) {
      int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
      int sysDownStatus = cur.getInt(columnIndex);
      // A finished download is copied into place and reported as not running.
      if (sysDownStatus == DownloadManager.STATUS_SUCCESSFUL) {
        // move downloaded file into the map folder
        copyMapfile(mapfile);
      } else if (sysDownStatus == DownloadManager.STATUS_FAILED || sysDownStatus == DownloadManager.STATUS_PAUSED) {
        // A failed or paused download is reported as not running, and its id is forgotten so the
        // next check starts clean.
        isRunning = false;
        // if download failed or paused forget the stored download id
        downloadPrefs.putLong(mapfile.getMapfile(), 0);
        downloadPrefs.save();
      } else if (sysDownStatus == DownloadManager.STATUS_RUNNING || sysDownStatus == DownloadManager.STATUS_PENDING) {
        isRunning = true;
      }
      cur.close();
    }
    return isRunning;
  }

  private void copyMapfile(ServerMapfile uploadedMapfile) {
    // The source is the basename in the app's external Downloads folder; the destination of the
    // same name in the map folder is overwritten.
    File downfile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), uploadedMapfile.getBasename());
    File mapFolder = new File(getContext().getFilesDir() + "/Nautic");
    // the downloaded file overwrites the mapfile of the same name in the map folder
    File oldFile = new File(mapFolder, uploadedMapfile.getBasename());
    try (FileInputStream fis = new FileInputStream(downfile.getAbsolutePath());
         FileOutputStream fos = new FileOutputStream(oldFile.getAbsolutePath())) {
      IOUtils.copy(fis, fos);
      // now delete local file
      downfile.delete();
      Toast.makeText(getContext().getApplicationContext(), uploadedMapfile.getTitle() + " actualizado!", Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // remove download information thus setting file copied to 0
    downloadPrefs.putLong(uploadedMapfile.getMapfile(), 0);
    downloadPrefs.save();
  }

}
