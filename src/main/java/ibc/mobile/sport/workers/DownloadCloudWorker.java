/*
 * Downloads one file over HTTP with Retrofit into a destination folder, configured entirely from
 * the worker's input data. The notif_or_toast value picks the feedback: 1 attaches a progress
 * interceptor and ends with a completion notification, 2 posts the processing and completed
 * messages to the shared DataViewModel, and any other value gives none. On success the absolute
 * path is returned under the filepath key, the same key GpxRoutesLoaderWorker reads. A non-success
 * HTTP status or a target outside the folder gives failure, while an IOException asks WorkManager
 * to retry.
 */
package ibc.mobile.sport.workers;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.Interfaces.MapRestApi;
import ibc.mobile.sport.helpers.NotificationHelper;
import ibc.mobile.sport.viewmodels.DataViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DownloadCloudWorker extends Worker {
    /**
     * Kept so onStopped can cancel the request that doWork is blocked on.
     */
    private Call<ResponseBody> call;
    private DataViewModel dataViewModel;

    public DownloadCloudWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        ITripApplication app = ((ITripApplication) getApplicationContext());
        dataViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(DataViewModel.class);
    }


    @Override
    public Result doWork() {
        // The same id is used for the progress and the final notification, so the completion
        // message replaces the progress bar.
        int notifId = NotificationHelper.getNextNotificationId(getApplicationContext());
        String base_url = getInputData().getString("baseUrl");
        String file_path = getInputData().getString("filePath");
        String file_name = getInputData().getString("fileName");
        String destination_path = getInputData().getString("destPath");
        Integer notif_or_toast = getInputData().getInt("notif_or_toast", 0);
        String process_title = getInputData().getString("process_title");
        String processing_msg = getInputData().getString("processing_msg");
        String completed_msg = getInputData().getString("completed_msg");

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(base_url)
                .addConverterFactory(GsonConverterFactory.create());

        boolean notification = notif_or_toast.equals(1);

        if (notification) {
            builder.client(
                    new OkHttpClient.Builder()
                    .addInterceptor(new ProgressInterceptor(new ProgressListener() {
                        int lastProgress = -1;
                        @Override
                        public void onProgressUpdate(long bytesRead, long totalBytes) {
                            // Reports only when the percentage has grown by more than 15 since the
                            // last report. Starting from -1, the first update is at 15 or above
                            // and the next above 30, so progress rising one point at a time shows
                            // 15, 31, 47, 63, 79 and 95.
                            int progress = (int) ((float) bytesRead / totalBytes * 100);
                            if(progress - lastProgress > 15) {
                                lastProgress = progress;
                                NotificationHelper.showProgressNotif(getApplicationContext(), notifId, process_title, processing_msg, progress);
                            }
                        }
                    })).build()
            );
        } else if (notif_or_toast.equals(2)) {
            dataViewModel.setToastData(processing_msg);
        }

        Retrofit retrofit = builder.build();
        MapRestApi service = retrofit.create(MapRestApi.class);
        call = service.downloadFile(file_path);

        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                InputStream is = responseBody.byteStream();
                File outputF = new File(destination_path, file_name);
                // Rejects names such as ../x that resolve outside destination_path, and closes the
                // body before returning failure.
                if (!isInsideFolder(destination_path, outputF)) {
                    responseBody.close();
                    return Result.failure();
                }
                if(!outputF.getParentFile().exists()) {
                    outputF.getParentFile().mkdirs();
                }
                responseBody.contentLength();
                // The finally block closes the response body whether or not the copy succeeds. An
                // IOException from the copy reaches the outer catch and becomes retry.
                try (FileOutputStream output = new FileOutputStream(outputF)) {
                    IOUtils.copyLarge(is, output, new byte[4096]);
                    output.flush();
                } finally {
                    responseBody.close();
                }

                if (notification) {
                    NotificationHelper.showNotif(getApplicationContext(), notifId, process_title, completed_msg);
                } else if (notif_or_toast.equals(2)) {
                    dataViewModel.setToastData(completed_msg);
                }

                Data output_data = new Data.Builder()
                        .putString("filepath", outputF.getAbsolutePath())
                        .build();
                System.out.println("DOWNLOADED FILE: " + outputF.getAbsolutePath());
                return Result.success(output_data);
            } else {
                return Result.failure();
            }
        } catch (IOException e) {
            return Result.retry();
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Cancelling makes the blocking execute() or the body read fail with an IOException. call
        // is still null if the worker stops before doWork creates it.
        if (call != null) {
            call.cancel();
        }
    }

    private static boolean isInsideFolder(String folder, File file) throws IOException {
        // Both paths are canonicalized to resolve dots and links. A trailing separator is added so
        // that a sibling folder such as /dl2 does not count as inside /dl.
        String basePath = new File(folder, ".").getCanonicalFile().getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalFile().getPath().startsWith(basePath);
    }
}
