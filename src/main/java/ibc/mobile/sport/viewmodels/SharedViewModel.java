package ibc.mobile.sport.viewmodels;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ibc.mobile.sport.Interfaces.MapRestApi;
import ibc.mobile.sport.pojo.GpsReport;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.MapRetrofitInstance;
import ibc.mobile.sport.utils.PreferencesFacade;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Posición compartida: estado del reporte (encendido/apagado) y las posiciones de los demás
 * usuarios que devuelve el servidor (api/report-gps) en respuesta a cada reporte propio.
 */
public class SharedViewModel extends AndroidViewModel {

    private final PreferencesFacade profilePrefs;

    // Empieza con el valor guardado por la actividad, así nunca es null
    private final MutableLiveData<Boolean> reportState;
    private final MutableLiveData<List<GpsReport>> reportsData = new MutableLiveData<>();

    public SharedViewModel(@NonNull Application application) {
        super(application);
        profilePrefs = new AndroidPreferences(application.getSharedPreferences("profilePrefs", Context.MODE_PRIVATE));
        reportState = new MutableLiveData<>(PreferenceManager.getDefaultSharedPreferences(application)
                .getBoolean("share_pos_enabled", false));
    }

    public LiveData<Boolean> geReportState() {
        return reportState;
    }

    // Desde el hilo principal (la actividad): el servicio lee getValue() al arrancar
    public void setReportState(boolean state) {
        reportState.setValue(state);
    }

    public LiveData<List<GpsReport>> getReportsData() {
        return reportsData;
    }

    public void setReportsData(List<GpsReport> reports) {
        reportsData.postValue(reports);
    }

    /**
     * Envía la posición propia con el email y el token del perfil; la respuesta es la lista de
     * posiciones de los demás usuarios.
     */
    public void reportGpsData(GpsReport gpsReport) {
        JsonObject profile = JsonParser.parseString(profilePrefs.getString("profile_json", "{}")).getAsJsonObject();
        gpsReport.setEmail(profile.has("email") ? profile.get("email").getAsString() : null);
        gpsReport.setToken(profile.has("token") ? profile.get("token").getAsString() : null);

        MapRestApi apiService = MapRetrofitInstance.getApiService();
        apiService.reportGps(gpsReport).enqueue(new Callback<List<GpsReport>>() {
            @Override
            public void onResponse(Call<List<GpsReport>> call, Response<List<GpsReport>> response) {
                if (response.body() != null) {
                    setReportsData(response.body());
                }
            }

            @Override
            public void onFailure(Call<List<GpsReport>> call, Throwable t) {
                System.out.println("REPORT FAILURE");
            }
        });
    }
}
