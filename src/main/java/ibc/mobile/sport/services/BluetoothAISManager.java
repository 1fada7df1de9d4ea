/*
 * Connects to a Bluetooth serial AIS receiver, parses its NMEA stream, passes AIS messages to the
 * listener set through setLocationListener and logs every raw line to a database table. connect()
 * starts a ConnectThread that opens an RFCOMM socket. On success the thread hands the socket to
 * manageConnectedSocket, which starts a SentenceReader with this object as both data listener and
 * sentence listener. A failed connect retries every 2 s through one-shot Timers, up to 100 times,
 * while running is true. Raw lines are inserted from a dedicated HandlerThread. stop() cancels the
 * connection, stops the reader, quits that thread and clears the callback.
 */
package ibc.mobile.sport.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import ibc.mobile.sport.Interfaces.OnMarineListener;
import ibc.mobile.sport.database.IbcProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.nmea.io.DataListener;
import net.sf.marineapi.nmea.io.SentenceReader;

public class BluetoothAISManager extends AbstractAISMessageListener<AISMessage> implements DataListener {

    /**
     * Once setLocationListener runs, this is the same object as mCallback. This typed reference
     * supplies the vessel name and the content resolver for raw logging, while mCallback receives
     * AIS messages and is the one that stop() clears.
     */
    private LocationService btAISServiceListener;

    // Member fields
    private BluetoothAdapter mBtAdapter;
    private ConnectThread mConnectThread;
    public BluetoothDevice device;
    /**
     * Gates reconnects: it is true from construction and false after stopRunning(), after which a
     * failed connect schedules no retry.
     */
    private boolean running = false;
    private SentenceReader reader;
    private Handler mHandler;
    private Handler logHandler;
    private HandlerThread logThread;

    private static String fragment;
    private static String packet;
    private BluetoothDevice btDevice;
    private StringBuilder aisBuilder;

    private static final UUID MY_UUID_SECURE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothAISManager() {
        this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        this.running = true;
    }

    private OnMarineListener mCallback;

    public void setLocationListener(LocationService onNmeaListener) {
        this.btAISServiceListener = onNmeaListener;
        this.mCallback = onNmeaListener;
    }

    public LocationService getLocationListener() {
        return this.btAISServiceListener;
    }

    private String currAddress;

    /**
     * @param address Address.
     */
    public synchronized void connect(String address) {

        currAddress = address;

        // getRemoteDevice needs a valid Bluetooth hardware address string and throws
        // IllegalArgumentException otherwise, before any thread is touched.
        BluetoothDevice device = this.mBtAdapter.getRemoteDevice(address);

        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {
            // Closing the old socket makes its blocking connect() fail. Because mConnectThread is
            // replaced just below, that thread's scheduled retry then finds it is no longer
            // current and returns.
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();

        // Hilo para salvar los datos leídos tal como llegan
        if (logThread != null) logThread.quit();
        // The log thread is rebuilt on every connect, and quit() drops any inserts still queued on
        // the old one.
        logThread = new HandlerThread("logThread");
        logThread.start();
        logHandler = new Handler(logThread.getLooper());
    }

    /**
     * @param socket The BluetoothSocket on which the connection was made
     */
    public synchronized void manageConnectedSocket(BluetoothSocket socket) {

        try {
            InputStream mmInStream = socket.getInputStream();
            reader = new SentenceReader(mmInStream);
            // Registered for raw lines (dataRead) and for parsed sentences, which feed the
            // inherited AIS handling that ends in onAISMessage.
            reader.setDataListener(this);
            reader.addSentenceListener(this);
            reader.start();

        } catch (IOException e) {
            // An IOException here leaves reader unset and schedules no reconnect.
            e.printStackTrace();
        }
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread.interrupt();
            mConnectThread = null;
        }

        try {
            // reader is null if no socket was ever managed; the exception is caught so the log
            // thread still quits and the callback is still cleared.
            reader.stop();
        } catch (Exception dze) {
            dze.printStackTrace();
        }

        if (logThread != null) logThread.quit();

        mCallback = null;
    }

    public synchronized void stopRunning() {
        running = false;
    }

    @Override
    public void onMessage(AISMessage aisMessage) {

    }

    @Override
    public void onAISMessage(String sentenceId, AISMessage aisMessage) {
        // The field is read once, so a stop() between the check and the call can't turn the call
        // into a null dereference.
        OnMarineListener callback = mCallback;
        if (callback != null) {
            callback.onAisMessage(sentenceId, aisMessage);
        }
    }

    @Override
    public void dataRead(final String s) {
        // Inserts run in arrival order on the single log thread, off the reader's thread;
        // logHandler exists only after connect() has run.
        logHandler.post(new Runnable() {
            @Override
            public void run() {
                // Salvar dato en base de datos (tabla raw)
                ContentValues values = new ContentValues();
                values.put("message", s);
                // The stamp is the device's local time when the insert runs, not when the line was
                // read.
                values.put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                // MMSI and vessel name are stored only when known; otherwise those columns are
                // left out of the row.
                if (LocationService.getMmsi() != LocationService.MMSI_NO_DISPONIBLE) {
                    values.put("mmsi", LocationService.getMmsi());
                }
                if (!"notAvailable".equals(btAISServiceListener.getVesselName())) {
                    values.put("vessel_name", btAISServiceListener.getVesselName());
                }
                btAISServiceListener.getContentResolver().insert(IbcProvider.AISRAW_URI, values);
            }
        });
    }

    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        /**
         * Retries rerun this same object, so the count accumulates: 100 failures spaced 2 s apart
         * cap retrying at about 200 s.
         */
        private int reconns = 0;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;

            createSocket();
        }

        public void createSocket() {
            BluetoothSocket tmp = null;
            try {
                Class<?> clazz = mmDevice.getClass();
                Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};

                // Looked up by reflection and called with channel 1, so the socket targets RFCOMM
                // channel 1 directly instead of a service lookup by UUID. On any failure mmSocket
                // stays null.
                Method m = clazz.getMethod("createRfcommSocket", paramTypes);
                Object[] params = new Object[]{Integer.valueOf(1)};

                tmp = (BluetoothSocket) m.invoke(mmDevice, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mmSocket = tmp;
        }

        @Override
        public void run() {

            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                if (mmSocket == null) {
                    // A socket that could not be created takes the same retry path as a failed
                    // connect.
                    throw new IOException("BTCONN socket not created");
                }
                System.out.println("BTCONN " + mmSocket.toString());
                mmSocket.connect();
                System.out.println("BTCONN Socket connected!");
            } catch (IOException connectException) {
                // Unable to connect; schedule a new attempt
                System.out.println("BTCONN " + connectException.getMessage());
                try {
                    // Each failure schedules at most one 2000 ms retry on its own Timer. Once
                    // reconns reaches 100 or running is false, the thread just returns and the
                    // link stays down.
                    if (reconns < 100 && running) {
                        Timer reconnTimer = new Timer();
                        reconnTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    // One attempt per timer, so its thread ends after this task.
                                    reconnTimer.cancel();
                                    // The retry rebuilds the socket and reruns this thread's
                                    // connect on the timer's thread, unless connect() or stop()
                                    // has replaced or cleared mConnectThread since.
                                    synchronized (BluetoothAISManager.this) {
                                        if (mConnectThread != ConnectThread.this) {
                                            return;
                                        }
                                        createSocket();
                                    }
                                    ConnectThread.this.run();
                                } catch (NullPointerException npe) {
                                    reconnTimer.cancel();
                                }
                            }
                        }, 2000);
                        reconns++;
                    }
                    Log.i("BTCONN", "BTCONN INTENTANDO RECONECTAR");
                } catch (Exception e2) {
                }
                // Returning skips manageConnectedSocket, so only a later successful retry reaches
                // it.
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
                    // Closing aborts a blocking connect() in run(), which then takes the retry
                    // path.
                    mmSocket.close();
                } catch (Exception e) {
                }
                mmSocket = null;
            }

        }
    }
}
