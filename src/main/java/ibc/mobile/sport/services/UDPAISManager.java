/*
 * Listens for NMEA and AIS sentences sent to a local UDP port and forwards them to a marine
 * listener according to the chosen AIS mode. start() records the target, then on a single-thread
 * executor opens a broadcast-enabled DatagramSocket on the port and starts a SentenceReader with
 * this object and an inner listener attached. Socket setup errors and reader exceptions both tear
 * everything down through stopTasks(), then call start() again after 2.5 s while a callback is
 * still set. stop() tears down and clears the callback, which ends that retry loop.
 */
package ibc.mobile.sport.services;

import android.util.Log;

import ibc.mobile.sport.Interfaces.OnMarineListener;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.nmea.event.SentenceEvent;
import net.sf.marineapi.nmea.event.SentenceListener;
import net.sf.marineapi.nmea.io.DataListener;
import net.sf.marineapi.nmea.io.ExceptionListener;
import net.sf.marineapi.nmea.io.SentenceReader;
import net.sf.marineapi.nmea.sentence.Sentence;

public class UDPAISManager extends AbstractAISMessageListener<AISMessage> implements DataListener, ExceptionListener {

    private static final String TAG = "UdpAisClient";

    private MultiSentenceListener multiSentenceListener;

    public enum AISMode {DEVICE_AIS, DEVICE_AIS_GPS_IN, SHIP_AIS}

    /**
     * Decides routing: VDO (own-vessel) AIS sentences pass on only in SHIP_AIS, and only
     * DEVICE_AIS also forwards every parsed sentence as raw NMEA.
     */
    private WifiAISManager.AISMode aisMode = WifiAISManager.AISMode.SHIP_AIS;

    public WifiAISManager.AISMode getAisMode() {
        return aisMode;
    }

    public void setAisMode(WifiAISManager.AISMode aisMode) {
        this.aisMode = aisMode;
    }

    private LocationService wfAISServiceListener;

    public void setLocationListener(LocationService onNmeaListener) {
        this.wfAISServiceListener = onNmeaListener;
        this.mCallback = onNmeaListener;
    }

    public LocationService getLocationListener() {
        return this.wfAISServiceListener;
    }

    private SentenceReader reader;
    private ExecutorService executorService;

    private DatagramSocket socket;

    /**
     * Volatile because stop() clears it on the caller's thread while the threads that deliver
     * sentences and run retries read it.
     */
    private volatile OnMarineListener mCallback;

    public String currAddress;
    public Integer port;

    public UDPAISManager(LocationService onNmeaListener) {
        executorService = Executors.newSingleThreadExecutor();
    }

    public void start(String address, Integer port, WifiAISManager.AISMode mode) {

        currAddress = address;
        this.port = port;

        setAisMode(mode);

        // stopTasks() shuts the executor down, so any restart, including the automatic one, needs
        // a fresh executor before it can queue work.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
        }

        // Ejecuta la tarea en un hilo separado
        executorService.execute(() -> {
            try {
                multiSentenceListener = new MultiSentenceListener();
                // The resolved address is discarded; an unknown host throws an IOException
                // subclass and takes the retry path. The socket binds to the port on every local
                // interface.
                InetAddress.getByName(currAddress);
                socket = new DatagramSocket(port);
                socket.setBroadcast(true);
                reader = new SentenceReader(socket);
                reader.setDataListener(this);
                reader.addSentenceListener(this);
                reader.addSentenceListener(multiSentenceListener);
                reader.setExceptionListener(this);
                reader.start();
            } catch (IOException e) {
                Log.e(TAG, "Error en el cliente UDP", e);
                // Intentar conectar de nuevo después de un retraso
                stopTasks();
                // shutdownNow() in stopTasks() interrupts this very worker thread; clearing the
                // flag lets the sleep below actually wait instead of throwing at once.
                Thread.interrupted();
                try {
                    // Espereremos 2500 milisegundos antes de intentar conectar de nuevo
                    Thread.sleep(2500);
                    // This runs on the old, shut-down worker, while start() queues the new attempt
                    // on a fresh executor; after stop() has cleared the callback, no retry
                    // happens.
                    if (mCallback != null) start(currAddress, port, getAisMode());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onException(Exception e) {
        // Any reader exception counts as a lost link: full teardown, then a restart after 2.5 s on
        // the thread that reported the exception.
        stopTasks();

        try {
            // Espereremos 2500 milisegundos antes de intentar conectar de nuevo
            Thread.sleep(2500);
            if (mCallback != null) start(currAddress, port, getAisMode());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stop() {
        stopTasks();

        mCallback = null;
    }

    private void stopTasks() {
        if (executorService != null) {
            executorService.shutdownNow();
            Log.d(TAG, "ExecutorService apagado");
        }
        try {
            // reader is null before the first successful setup; the exception is caught so the
            // socket still gets closed.
            reader.removeSentenceListener(this);
            reader.removeSentenceListener(multiSentenceListener);
            reader.stop();
        } catch (Exception dze) {
            dze.printStackTrace();
        }

        if (socket != null && !socket.isClosed()) {
            socket.close();
            socket = null;
        }

        multiSentenceListener = null;
    }

    @Override
    public void onMessage(AISMessage aisMessage) {

    }

    @Override
    public void onAISMessage(String sentenceId, AISMessage aisMessage) {
        if (mCallback != null) {
            // VDO sentences pass through only in SHIP_AIS mode; every other sentence type is
            // forwarded in any mode.
            if ("VDO".equals(sentenceId)) {
                if (aisMode == WifiAISManager.AISMode.SHIP_AIS) {
                    mCallback.onAisMessage(sentenceId, aisMessage);
                }
            } else {
                mCallback.onAisMessage(sentenceId, aisMessage);
            }
        }
    }

    @Override
    public void dataRead(String s) {
    }

    private class MultiSentenceListener implements SentenceListener {

        @Override
        public void readingPaused() {

        }

        @Override
        public void readingStarted() {

        }

        @Override
        public void readingStopped() {

        }

        @Override
        public void sentenceRead(SentenceEvent se) {
            Sentence s = se.getSentence();

            // Only DEVICE_AIS forwards each parsed sentence, of any type, as raw NMEA; other modes
            // drop it here.
            if (mCallback != null && aisMode == WifiAISManager.AISMode.DEVICE_AIS) {
                mCallback.onNmeaSentence(s);
            }
        }
    }
}
