/*
 * Polls a web AIS service every 10 s around the current position and hands each returned vessel
 * position and static record to a listener. The constructor builds a Retrofit client with a Gson
 * converter, starts a dedicated HandlerThread and posts the first poll at once. Each poll reads
 * latitude and longitude from the listener, which must be a LocationService, and issues an
 * asynchronous call. Its response or failure posts the next poll, so polls never overlap. stop()
 * removes the pending poll, clears the handler and quits the thread.
 */
package ibc.mobile.sport.services;

import android.os.Handler;
import android.os.HandlerThread;

import ibc.mobile.sport.Interfaces.AisService;
import ibc.mobile.sport.pojo.AisPacket;
import ibc.mobile.sport.pojo.AisPosition;
import ibc.mobile.sport.pojo.AisStatic;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OnlineAisManager {

    public static final String BASE_URL = "https://ais-api.example";

    /**
     * This must also be a LocationService, because each poll casts it to read the position; stop()
     * sets it to null.
     */
    public OnlineAisListener mCallback;

    //Connection interval in milliseconds
    private static final int CONN_AIS_INTERVAL = 10000;

    private volatile HandlerThread onlineHandlerThread;
    private Handler onlineHandler;
    private Runnable onlineRunnable;
    private Retrofit retrofit;
    private AisService aisService;

    public OnlineAisManager(OnlineAisListener callback) {
        mCallback = callback;
        onlineHandlerThread = new HandlerThread("OnlineAisManager.onlineHandlerThread");
        onlineHandlerThread.start();
        onlineHandler = new Handler(onlineHandlerThread.getLooper());

        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        aisService = retrofit.create(AisService.class);
        start();
    }

    private void start() {

        onlineRunnable = new Runnable() {
            @Override
            public void run() {
                System.out.println("BUSCANDO SIN FALLAS");
                Call<AisPacket> reportCall = aisService.getAisPacket(((LocationService)mCallback).getLatitude(),
                                                                     ((LocationService)mCallback).getLongitude());

                // enqueue returns at once, and Retrofit on Android delivers the callbacks on the
                // main thread; onlineHandlerThread only starts the requests.
                reportCall.enqueue(new Callback<AisPacket>() {
                    @Override
                    public void onResponse(Call<AisPacket> call, Response<AisPacket> res) {
                        if(res.isSuccessful()) {
                            AisPacket aisPacket = res.body();
                            System.out.println(aisPacket.toString());

                            // Either list may be absent from a body. mCallback is checked again
                            // for each element because stop() can clear it while a response is
                            // being delivered.
                            if (aisPacket.getAisPosition() != null) {
                                for (AisPosition aisPos : aisPacket.getAisPosition()) {
                                    if (mCallback != null) {
                                        mCallback.onPositionReceived(aisPos);
                                    }
                                }
                            }

                            if (aisPacket.getAisStatic() != null) {
                                for (AisStatic aisStatic : aisPacket.getAisStatic()) {
                                    if (mCallback != null) {
                                        mCallback.onStaticReceived(aisStatic);
                                    }
                                }
                            }
                        } else {
                            System.out.println("FALLA EN LA RESPUESTA");
                        }
                        // The delay counts from the end of each call, so the real period is 10 s
                        // plus the request time, for example 10.4 s for a 400 ms reply.
                        scheduleNext();
                    }

                    @Override
                    public void onFailure(Call<AisPacket> call, Throwable t) {
                        System.out.println("FALLA EN LA LLAMADA");
                        scheduleNext();
                    }
                });
            }
        };

        onlineHandler.post(onlineRunnable);
    }

    // Stop() may have cleared the handler while a request was pending
    private void scheduleNext() {
        // Both fields are read once, so the check and the post see the same values; once stop()
        // has cleared them, polling ends here.
        Handler handler = onlineHandler;
        Runnable runnable = onlineRunnable;
        if (handler != null && runnable != null) {
            handler.postDelayed(runnable, CONN_AIS_INTERVAL);
        }
    }

    public void stop() {
        if (onlineHandler != null && onlineRunnable != null) {
            onlineHandler.removeCallbacks(onlineRunnable);
        }
        // Nulling the handler after removeCallbacks ends the chain even while a call is in flight,
        // because scheduleNext then finds no handler.
        onlineHandler = null;
        onlineRunnable = null;

        if (onlineHandlerThread != null) {
            onlineHandlerThread.quit();
        }
        retrofit = null;
        mCallback = null;
    }

    public interface OnlineAisListener {
        void onPositionReceived(AisPosition aisPosition);
        void onStaticReceived(AisStatic aisStatic);
    }
}
