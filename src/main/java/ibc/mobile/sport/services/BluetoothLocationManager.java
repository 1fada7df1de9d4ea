/*
 * connect resolves the address, cancels any earlier ConnectThread and starts a new one. That
 * thread owns the socket and repeats connect, read and close until it is cancelled, stopRunning is
 * called, or its retries run out. listener is shared between caller and thread: stop() clears it,
 * and the thread reads it into a local once per sentence. stopRunning only clears running, so a
 * connection already being read goes on until the socket ends.
 */
package ibc.mobile.sport.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import ibc.mobile.sport.parsers.NMEA;
import ibc.mobile.sport.parsers.NmeaLocationEvent;
import ibc.mobile.sport.parsers.NmeaLocationListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * GPS Bluetooth (perfil de puerto serie): lee las sentencias NMEA del dispositivo, las pasa por
 * NMEA y entrega cada posición al listener como NmeaLocationEvent con el NMEA.GPSPosition como
 * origen. Si la conexión falla o se corta, reintenta cada 2 s hasta 100 veces, como
 * BluetoothAISManager, salvo tras stopRunning().
 */
public class BluetoothLocationManager {

    private static final String TAG = "BTGPS";
    /**
     * The standard Serial Port Profile UUID that Bluetooth serial devices advertise.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * With 100 retries at 2000 ms each, a lost device is retried for at least 200 s before the
     * thread gives up.
     */
    private static final int MAX_RECONNS = 100;
    private static final long RECONN_DELAY = 2000;

    private final BluetoothAdapter mBtAdapter;
    private NmeaLocationListener listener;
    private ConnectThread mConnectThread;
    /**
     * Unlike cancelled, this flag is shared by every thread this manager starts, and nothing sets
     * it back to true. After stopRunning, any later connect starts a thread that exits at once.
     */
    private volatile boolean running;

    public BluetoothLocationManager() {
        this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        this.running = true;
    }

    public void setLocationListener(NmeaLocationListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized with stop so the thread field is swapped as one step. getRemoteDevice throws
     * IllegalArgumentException for a malformed address.
     */
    public synchronized void connect(String address) {
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        if (mConnectThread != null) {
            mConnectThread.cancel();
        }
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    /**
     * Cierra la conexión; las posiciones que aún lleguen se descartan.
     */
    public synchronized void stop() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        listener = null;
    }

    public synchronized void stopRunning() {
        running = false;
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket;
        private volatile boolean cancelled = false;

        ConnectThread(BluetoothDevice device) {
            super("BluetoothLocationManager.ConnectThread");
            mmDevice = device;
        }

        @Override
        public void run() {
            // Counts retries for this thread only and is never reset after a good connection, so
            // 100 drops over a long session also end the thread.
            int reconns = 0;
            while (!cancelled && running) {
                try {
                    mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                    mmSocket.connect();
                    readSentences(new BufferedReader(new InputStreamReader(mmSocket.getInputStream())));
                } catch (IOException e) {
                    Log.i(TAG, "Conexión perdida: " + e.getMessage());
                }
                // Runs on every pass, even after a clean end of stream, so each retry opens a
                // fresh socket.
                close();
                // The check comes before sleeping, so a cancel during the read ends the thread
                // without another 2 s wait. The initial attempt plus 100 retries gives 101
                // attempts at most.
                if (cancelled || !running || reconns >= MAX_RECONNS) break;
                reconns++;
                try {
                    Thread.sleep(RECONN_DELAY);
                } catch (InterruptedException e) {
                    // cancel() interrupts the thread, so a sleep in progress ends here at once.
                    break;
                }
            }
        }

        /**
         * Una posición por ciclo del GPS: se entrega en cada RMC (posición, rumbo, velocidad y
         * hora), o en cada GGA si el dispositivo no envía RMC.
         */
        private void readSentences(BufferedReader in) throws IOException {
            NMEA nmea = new NMEA();
            // Once the first RMC has arrived, GGA lines stop producing positions, so a device that
            // sends both yields one position per cycle instead of two.
            boolean rmcSeen = false;
            String line;
            while (!cancelled && (line = in.readLine()) != null) {
                NMEA.GPSPosition gps = nmea.parse(line);
                // Skips lines NMEA cannot parse and lines too short to hold a type. For
                // "$GPRMC,..." the characters at 3 to 5 give "RMC".
                if (gps == null || line.trim().length() < 6) continue;
                String type = line.trim().substring(3, 6);
                if (type.equals("RMC")) rmcSeen = true;
                // Copied to a local so stop() clearing the field between the null check and the
                // call cannot cause a NullPointerException.
                NmeaLocationListener l = listener;
                // Only positions with fixed set reach the listener.
                if (l != null && gps.fixed && (type.equals("RMC") || (type.equals("GGA") && !rmcSeen))) {
                    l.onNmeaLocationChange(new NmeaLocationEvent(gps));
                }
            }
        }

        /**
         * The flag is set first; closing the socket then makes a blocked connect or readLine throw
         * an IOException, so run reaches its exit check.
         */
        void cancel() {
            cancelled = true;
            interrupt();
            close();
        }

        /**
         * The field is nulled before closing, so a later call finds null and does nothing.
         */
        private void close() {
            BluetoothSocket socket = mmSocket;
            mmSocket = null;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
