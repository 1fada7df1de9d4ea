/*
 * Lazily builds one Retrofit client for MapRestApi, with Gson conversion, and hands every caller
 * that same instance.
 */
package ibc.mobile.sport.utils;

import ibc.mobile.sport.Interfaces.MapRestApi;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit del servidor de mapas, tracks, pois y rutas (MapRestApi.BASE_URL).
 */
public class MapRetrofitInstance {

    private static MapRestApi apiService;

    /**
     * Synchronized so that concurrent first calls cannot each build a client; once apiService is
     * set, later calls just return it.
     */
    public static synchronized MapRestApi getApiService() {
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl(MapRestApi.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(MapRestApi.class);
        }
        return apiService;
    }
}
