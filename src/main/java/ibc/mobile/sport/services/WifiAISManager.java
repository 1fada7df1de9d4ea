/*
 * Connects over TCP to a network NMEA/AIS source and parses its stream. It forwards AIS messages
 * and, in one mode, every NMEA sentence to a marine listener, and logs each raw line to a database
 * table. connect() starts a ConnectThread that opens the socket; on success the thread hands it to
 * manageConnectedSocket, which starts a SentenceReader with this object and an inner listener
 * attached. A failed socket open retries 2.5 s later through a one-shot Timer, and a read error
 * calls connect() again with the stored address, port and mode. Raw lines are inserted from a
 * dedicated HandlerThread. stop() stops the reader, closes the socket and clears the callback.
 */
package ibc.mobile.sport.services;

import android.content.ContentValues;
import android.os.Handler;
import android.os.HandlerThread;

import ibc.mobile.sport.Interfaces.OnMarineListener;
import ibc.mobile.sport.database.IbcProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.nmea.event.SentenceEvent;
import net.sf.marineapi.nmea.event.SentenceListener;
import net.sf.marineapi.nmea.io.DataListener;
import net.sf.marineapi.nmea.io.ExceptionListener;
import net.sf.marineapi.nmea.io.SentenceReader;
import net.sf.marineapi.nmea.sentence.Sentence;

public class WifiAISManager extends AbstractAISMessageListener<AISMessage> implements DataListener, ExceptionListener {

    public enum AISMode {DEVICE_AIS, DEVICE_AIS_GPS_IN, SHIP_AIS}

    /**
     * SHIP_AIS passes VDO sentences on; DEVICE_AIS also forwards every parsed sentence as raw
     * NMEA.
     */
    private AISMode aisMode = AISMode.SHIP_AIS;

    public AISMode getAisMode() {
        return aisMode;
    }

    public void setAisMode(AISMode aisMode) {
        this.aisMode = aisMode;
    }

    /**
     * Also the source of the vessel name and the content resolver used for logging;
     * setLocationListener must run before raw lines arrive, since dataRead uses this field without
     * a check.
     */
    private LocationService wfAISServiceListener;

    public void setLocationListener(LocationService onNmeaListener) {
        this.wfAISServiceListener = onNmeaListener;
        this.mCallback = onNmeaListener;
    }
    private boolean running = false;

    private SentenceReader reader;

    // Member fields
    private ConnectThread mConnectThread;
    private Handler logHandler;
    private HandlerThread logThread;

    private OnMarineListener mCallback;

    /**
     * Kept so that reconnect() can repeat the last connect() call.
     */
    public String currAddress;
    public Integer port;

    private MultiSentenceListener multiSentenceListener;

    public WifiAISManager(LocationService onNmeaListener) {
        this.running = true;
    }

    public synchronized void connect(String address, Integer port, AISMode mode) {

        currAddress = address;
        this.port = port;

        setAisMode(mode);

        // A new inner listener per connect; it is attached only once the connection is managed.
        multiSentenceListener = new MultiSentenceListener();

        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(address, port);
        mConnectThread.start();

        // Hilo para salvar los datos leídos tal como llegan
        if (logThread != null) logThread.quit();
        // quit() drops any inserts still queued on the old log thread.
        logThread = new HandlerThread("logThread");
        logThread.start();
        logHandler = new Handler(logThread.getLooper());
    }

    /**
     * @param socket The Socket on which the connection was made
     */
    public synchronized void manageConnectedSocket(Socket socket) {

        try {
            InputStream mmInStream = socket.getInputStream();
            reader = new SentenceReader(mmInStream);
            reader.setDataListener(this);
            reader.addSentenceListener(this);
            // Attached next to this object, so each parsed sentence reaches both the AIS handling
            // and the raw-NMEA forwarding.
            reader.addSentenceListener(multiSentenceListener);
            reader.setExceptionListener(this);
            reader.start();

        } catch (IOException e) {
            System.out.println("SE PERDIÓ LA CONEXIÓN DE RED!");
            // reconnect() calls connect(), which is also synchronized on this object; the lock is
            // reentrant, so the call from inside this method proceeds.
            reconnect();
            e.printStackTrace();
        }
    }

    @Override
    public void onException(Exception e) {
        System.out.println("SE PERDIÓ LA CONEXIÓN DE RED!");
        e.printStackTrace();
        // A reader error counts as a lost connection and triggers an immediate full connect() with
        // the stored values, with no delay.
        reconnect();
    }

    private void reconnect() {
        try {
            connect(currAddress, port, getAisMode());
        } catch (Exception err) {
            err.printStackTrace();
        }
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
                if (aisMode == AISMode.SHIP_AIS) {
                    mCallback.onAisMessage(sentenceId, aisMessage);
                }
            } else {
                mCallback.onAisMessage(sentenceId, aisMessage);
            }
        }
    }

    @Override
    public void dataRead(final String s) {
        // Inserts run in arrival order on the single log thread, off the reader's thread;
        // logHandler exists only after connect().
        logHandler.post(new Runnable() {
            @Override
            public void run() {
                // Salvar dato en base de datos (tabla raw)
                ContentValues values = new ContentValues();
                values.put("message", s);
                // The stamp is local time when the insert runs, not when the line was read.
                values.put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                // MMSI and vessel name are stored only when known; otherwise those columns are
                // left out.
                if (LocationService.getMmsi() != LocationService.MMSI_NO_DISPONIBLE) {
                    values.put("mmsi", LocationService.getMmsi());
                }
                if (!"notAvailable".equals(wfAISServiceListener.getVesselName())) {
                    values.put("vessel_name", wfAISServiceListener.getVesselName());
                }
                wfAISServiceListener.getContentResolver().insert(IbcProvider.AISRAW_URI, values);
            }
        });
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {

        try {
            // This throws when no connection was managed yet and reader is null; it is caught so
            // the rest of the teardown still runs.
            reader.stop();
        } catch (Exception dze) {
            dze.printStackTrace();
        }

        // The reader stops first, so closing its socket does not make it reconnect.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread.interrupt();
            mConnectThread = null;
        }

        if (logThread != null) logThread.quit();

        // A retry Timer that ConnectThread already scheduled finds mConnectThread null once stop()
        // has run, and cancels itself.
        multiSentenceListener = null;
        mCallback = null;
    }

    public synchronized void stopRunning() {
        running = false;
    }

    private class ConnectThread extends Thread {
        private Socket mmSocket;
        private Integer serverPort;
        private String serverAddr;
        private int reconns = 0;

        public ConnectThread(String address, Integer port) {
            try {
                serverPort = port;
                serverAddr = address;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // new Socket resolves the host and connects in one blocking step, and any IOException,
            // including an unknown host, leads to a retry.
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mmSocket = new Socket(serverAddr, serverPort);
            } catch (IOException e1) {
                try {
                    // Each failure schedules one retry 2500 ms later on a new Timer. The retry
                    // calls run() of whatever ConnectThread is current at that time, on the
                    // timer's thread, so retries continue until a connect succeeds or stop()
                    // clears the field.
                    Timer reconnTimer = new Timer();
                    reconnTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Cancelling inside the task lets the timer's thread end after this
                            // single run.
                            reconnTimer.cancel();
                            try {
                                // A NullPointerException here means stop() has cleared
                                // mConnectThread.
                                mConnectThread.run();
                            } catch (NullPointerException npe) {
                                reconnTimer.cancel();
                            }

                        }
                    }, 2500);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                return;
            }

            // Do work to manage the connection (in a separate thread)
            manageConnectedSocket(mmSocket);
        }

        /**
         * Will cancel an in-progress connection, and close the socket
         */
        public void cancel() {

            if (mmSocket != null) {
                try {
                    // Closing the socket also closes the input stream a running reader is reading
                    // from.
                    mmSocket.close();
                } catch (Exception e) {
                }
                mmSocket = null;
            }

        }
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

            // Only DEVICE_AIS forwards each parsed sentence, of any type, as raw NMEA.
            if (mCallback != null && aisMode == AISMode.DEVICE_AIS) {
                mCallback.onNmeaSentence(s);
            }
        }
    }
}
