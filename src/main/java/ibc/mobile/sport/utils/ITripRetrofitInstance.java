/*
 * Lazily builds one Retrofit client for ISportRestApi, with Gson conversion, and hands every
 * caller that same instance.
 */
package ibc.mobile.sport.utils;

import ibc.mobile.sport.Interfaces.ISportRestApi;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit del servidor de activaciones (ISportRestApi.BASE_URL).
 */
public class ITripRetrofitInstance {

    private static ISportRestApi apiService;

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two clients;
     * after the first call it only returns the cached one.
     */
    public static synchronized ISportRestApi getApiService() {
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl(ISportRestApi.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ISportRestApi.class);
        }
        return apiService;
    }
}
