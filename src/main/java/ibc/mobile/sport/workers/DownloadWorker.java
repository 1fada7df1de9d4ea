/*
 * Downloads one file with Retrofit into destPath under fileName, always showing a progress
 * notification titled with the file name. Once the file is written, it sets DataViewModel's
 * download state to COMPLETED_ONE, clears the downloading flag for that file and replaces the
 * progress notification with a completion one. An HTTP error or a target outside the destination
 * folder gives failure, and an IOException gives retry so WorkManager runs the download again.
 */
package ibc.mobile.sport.workers;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;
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

public class DownloadWorker extends Worker {
    /**
     * Held so onStopped can cancel the in-flight request.
     */
    private Call<ResponseBody> call;
    private DataViewModel dataViewModel;

    public DownloadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        ITripApplication app = ((ITripApplication) getApplicationContext());
        dataViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(DataViewModel.class);
    }


    @Override
    public Result doWork() {
        int notifId = NotificationHelper.getNextNotificationId(getApplicationContext());
        String base_url = getInputData().getString("baseUrl");
        String file_path = getInputData().getString("filePath");
        String file_name = getInputData().getString("fileName");
        String destination_path = getInputData().getString("destPath");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base_url)
                .client(
                        new OkHttpClient.Builder()
                                .addInterceptor(new ProgressInterceptor(new ProgressListener()    {
                                    int lastProgress = -1;
                                    @Override
                                    public void onProgressUpdate(long bytesRead, long totalBytes) {
                                        int progress = (int) ((float) bytesRead / totalBytes * 100);
                                        // Throttles notification updates to steps of more than 15
                                        // percent, and with lastProgress at -1 the first value
                                        // shown is 15 or above. With 300 of 1000 bytes read,
                                        // progress is 30, and it is shown only if the last value
                                        // shown is below 15.
                                        if(progress - lastProgress > 15) {
                                            lastProgress = progress;
                                            NotificationHelper.showProgressNotif(getApplicationContext(), notifId, file_name, "Descarga de archivo en progreso...", progress);
                                        }
                                    }
                                })).build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        MapRestApi service = retrofit.create(MapRestApi.class);
        call = service.downloadFile(file_path);

        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                InputStream is = responseBody.byteStream();
                File outputF = new File(destination_path, file_name);
                // The canonical path check stops a fileName such as ../other from writing outside
                // destPath. The response body is closed on this early exit.
                if (!isInsideFolder(destination_path, outputF)) {
                    responseBody.close();
                    return Result.failure();
                }
                if(!outputF.getParentFile().exists()) {
                    outputF.getParentFile().mkdirs();
                }
                responseBody.contentLength();
                // Copies in 4096-byte chunks. The finally block closes the body even if writing
                // fails, and that IOException then leads to retry.
                try (FileOutputStream output = new FileOutputStream(outputF)) {
                    IOUtils.copyLarge(is, output, new byte[4096]);
                    output.flush();
                } finally {
                    responseBody.close();
                }

                // These updates run only after the copy returns, so the completed state is set
                // only once the whole file is on disk.
                dataViewModel.setDownloadedState(DataViewModel.DownloadState.COMPLETED_ONE);
                dataViewModel.changeDownloadingMapfileState(file_name, false);
                NotificationHelper.showNotif(getApplicationContext(), notifId, file_name, "El archivo se ha descargado correctamente.");

                return Result.success();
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
        // Null until doWork builds the call. Cancelling aborts a blocking read with an
        // IOException.
        if (call != null) {
            call.cancel();
        }
    }

    private static boolean isInsideFolder(String folder, File file) throws IOException {
        // Appending the separator stops a sibling folder with the same prefix from counting as
        // inside.
        String basePath = new File(folder, ".").getCanonicalFile().getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalFile().getPath().startsWith(basePath);
    }
}
