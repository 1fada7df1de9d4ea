/*
 * Prepares local storage at startup and reports progress through DataViewModel. It creates the
 * temp and download folders and checks whether every asset under maps already exists in the Nautic
 * folder. It then queues a DownloadCloudWorker for each route file that is missing or older than
 * the server copy, and recopies all map assets when any one is missing. Route downloads are only
 * enqueued, so progress can reach 100 before they finish; any exception gives failure.
 */
package ibc.mobile.sport.workers;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.pojo.RouteFile;
import ibc.mobile.sport.utils.Constants;
import ibc.mobile.sport.viewmodels.DataViewModel;
import ibc.mobile.sport.viewmodels.RoutesViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class InitializationWorker extends Worker {

    private DataViewModel dataViewModel;
    private RoutesViewModel routesViewModel;

    public InitializationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        ITripApplication app = (ITripApplication) getApplicationContext();
        dataViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(DataViewModel.class);
        routesViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(RoutesViewModel.class);
    }

    @Override
    public Result doWork() {
        dataViewModel.setInitProgress(0);

        try {

            File path = new File(Constants.TMP_FOLDER);
            if (!path.exists()) {
                path.mkdirs();
            }
            File mbtPath = new File(Constants.DOWNLOADS_FOLDER);
            if (!mbtPath.exists()) {
                mbtPath.mkdirs();
            }

            int totalcount = 0;
            int partialcount = 0;
            // A single missing asset is enough to trigger a full recopy. totalcount is reset to 0
            // when none is missing, and the copy loop then does not run.
            boolean mapsexists = true;
            File nauticFolder = new File(getApplicationContext().getFilesDir()+"/Nautic");
            nauticFolder.mkdirs();
            for (String asset : getApplicationContext().getAssets().list("maps")) {
                File check = new File(nauticFolder.getAbsolutePath()+"/"+asset);
                if (!check.exists()) {
                    mapsexists = false;
                }
                totalcount++;
            }
            if (mapsexists) {
                totalcount = 0;
            }
            File nauticRoutes = new File(getApplicationContext().getFilesDir()+"/Routes");
            if (!nauticRoutes.exists()) {
                nauticRoutes.mkdirs();
            }
            // download latest versions for routes from server
            List<RouteFile> remoteRoutes = routesViewModel.searchRouteFiles();
            for (RouteFile remoteFile : remoteRoutes) {
                File routeFile = new File(nauticRoutes, remoteFile.getBasename());
                Date local = new Date(routeFile.lastModified());
                Date remote = new Date(remoteFile.getModified());
                // && binds tighter than ||, so a file is fetched when it is absent, or when the
                // server time is newer and the size is positive. An absent file reports a
                // lastModified of 0.
                if (!routeFile.exists() || remote.compareTo(local) > 0 && remoteFile.getSize() > 0) {
                    downloadFile(
                            nauticRoutes.getAbsolutePath(),
                            remoteFile
                    );
                }
            }

            if (!mapsexists) {
                // The folder is emptied before copying, so files that are not among the assets are
                // removed.
                FileUtils.cleanDirectory(nauticFolder);
                for (String asset : getApplicationContext().getAssets().list("maps")) {
                    try (InputStream istream = getApplicationContext().getAssets().open("maps/"+asset);
                         FileOutputStream foStream = new FileOutputStream(new File(nauticFolder.getAbsolutePath()+"/"+asset))) {
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = istream.read(buffer)) > 0) {
                            foStream.write(buffer, 0, read);
                        }
                        foStream.flush();
                    }
                    partialcount++;
                    // With 4 assets, progress goes 25, 50, 75, 100. totalcount is positive here
                    // because this branch is reached only when an asset is missing.
                    dataViewModel.setInitProgress((partialcount*100)/totalcount);
                }
            }

            dataViewModel.setInitProgress(100);
        } catch (Exception ex) {
            ex.printStackTrace();
            return Result.failure();
        }
        return Result.success();
    }

    private void downloadFile(String dest_path, RouteFile file) {
        // No notif_or_toast is passed, so DownloadCloudWorker uses its default of 0 and shows
        // neither a notification nor a toast.
        Data input_data = new Data.Builder()
                .putString("baseUrl", "https://maps.example")
                .putString("destPath", dest_path)
                .putString("fileName", file.getBasename())
                .putString("filePath", file.getWeburl())
                .putString("process_title", file.getSetName())
                .build();

        OneTimeWorkRequest download_request = new OneTimeWorkRequest.Builder(DownloadCloudWorker.class)
                .setInputData(input_data)
                .build();
        // Work is unique per set name, and REPLACE cancels any pending download with that name. As
        // a result, only the last route file queued under a set name stays pending.
        String WORK_TAG_ROUTES = file.getSetName();

        WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(WORK_TAG_ROUTES);
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(WORK_TAG_ROUTES, ExistingWorkPolicy.REPLACE, download_request);
    }
}
