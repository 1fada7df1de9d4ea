/*
 * Downloads an upgrade file from a server named in the input data, writes it to a destination
 * folder and records its name in the shared DataViewModel. A progress interceptor on the OkHttp
 * client drives progress notifications under one notification id, and a completion message is
 * posted under the same id at the end. The Retrofit call is kept in a field so that onStopped can
 * cancel it and clear the recorded name.
 */
package ibc.mobile.sport.workers;

import android.content.Context;

import androidx.annotation.NonNull;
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

public class UpgradeWorker extends Worker {

    /**
     * Assigned in doWork just before execute; onStopped treats a non-null value as the sign that a
     * download was started.
     */
    private Call<ResponseBody> call ;
    private DataViewModel dataViewModel;

    public UpgradeWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        ITripApplication app = (ITripApplication) getApplicationContext();
        ViewModelProvider viewModelProvider = new ViewModelProvider(app, app.getViewModelFactory());
        dataViewModel = viewModelProvider.get(DataViewModel.class);

    }


    @NonNull
    @Override
    public Result doWork() {
        // The id is reserved once, so every progress update and the final message are posted with
        // the same id.
        int notifId = NotificationHelper.getNextNotificationId(getApplicationContext());
        String url = getInputData().getString("baseUrl");
        String filePath = getInputData().getString("filePath");
        String fileName = getInputData().getString("fileName");
        String outputPath = getInputData().getString("destPath");
        // OkHttpClient para poder interceptar el progreso del archivo descargado
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(
                new ProgressInterceptor(new ProgressListener() {
                    int lastProgress = -1;
                    @Override
                    public void onProgressUpdate(long bytesRead, long contentLength) {
                        // Progress is a percentage, e.g. 300 of 1000 bytes gives 30. Starting from
                        // -1, an update is posted only when progress is more than 15 above the
                        // last posted value, so the first appears at 15 or more and later ones
                        // come at least 16 points apart.
                        int progress = (int) ((bytesRead / (float) contentLength) * 100);
                        if (progress - lastProgress > 15) {
                            lastProgress = progress;
                            NotificationHelper.showProgressNotif(getApplicationContext(), notifId, fileName, "Descarga de Actualización en progreso..", progress);
                        }
                    }

                })).build();
        // Builder para conectar con el API
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(url).client(client).addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        MapRestApi restApi = retrofit.create(MapRestApi.class);
        // The path from the input data is requested against the baseUrl given there, through the
        // client that reports progress.
        call = restApi.downloadFile(filePath);
        try {
            Response<ResponseBody> response = call.execute();
            // A non-2xx status ends as failure, while an IOException, from a dropped connection or
            // from cancellation, asks WorkManager to retry.
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                InputStream inputStream = body.byteStream();
                File localFile = new File(outputPath,fileName);
                // Missing destination folders are created first, so opening the output stream does
                // not fail on a new path.
                if (!localFile.getParentFile().exists()) {
                    localFile.getParentFile().mkdirs();
                }
                body.contentLength();
                // The response body is closed in finally whether or not the copy succeeds.
                try (FileOutputStream outputStream = new FileOutputStream(localFile)) {
                byte[] buffer = new byte[4096];
                // Lee el contenido del stream y escribe en el archivo de salida
                IOUtils.copyLarge(inputStream, outputStream, buffer);
                outputStream.flush();
                outputStream.close();
                } finally {
                    body.close();
                }
                // Actualizando nombre del archivo de update
                dataViewModel.setUpgradeDownloaded(fileName);
                // The file name is recorded and the completion message is posted only after the
                // whole file has been written.
                NotificationHelper.showNotif(getApplicationContext(), notifId, fileName, "La Actualización se ha descargado correctamente.");
            }else {
                return Result.failure();
            }
        } catch (IOException e){
            return Result.retry();
        }
        return Result.success();
    }

    @Override
    public void onStopped() {
        // Clears the recorded upgrade name, then cancels the in-flight download.
        super.onStopped();
        if( this.call != null){
            dataViewModel.setUpgradeDownloaded(null);
            call.cancel();
        }
    }

}
