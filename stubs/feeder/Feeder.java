// Stand-in for a Wi-Fi NMEA/AIS gateway: plays an NMEA/AIS log file (one sentence a line) on this
// machine only, as a TCP server on 127.0.0.1 (any number of clients connect and read the lines, as
// WifiAISManager does with new Socket(ip, port)) and/or as UDP datagrams sent to 127.0.0.1:PORT
// (where UDPAISManager listens with DatagramSocket(port)), looping at the end of the file.
//
// Usage: java stubs/feeder/Feeder.java tcp PORT [udp PORT] FILE [--rate N] [--once]
//        java stubs/feeder/Feeder.java udp PORT FILE [--rate N] [--once]
//   --rate N  lines per second (default 1); stubs/data/nmea/ownship.nmea has 4 lines a fix
//             (RMC, GGA, VTG, ROT), so --rate 4 gives one fix a second.
//   --once    play the file once and exit at its end (the fixes stop) instead of looping.
// A FILE.tim beside FILE (same base name, as the app's AIS export writes and its simulator reads:
// one "yyyy-MM-dd HH:mm:ss" stamp a line, line n for line n of the log) paces the lines by their
// stamps instead of --rate; lines past the end of the .tim follow at --rate.
// With tcp, playback starts when the first client connects; later clients join the running stream.
// Prints "feeder listening on tcp PORT" / "feeder sending udp to 127.0.0.1:PORT" when ready.

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Feeder {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final List<Socket> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        int tcpPort = -1, udpPort = -1, i = 0;
        while (i + 1 < args.length && (args[i].equals("tcp") || args[i].equals("udp"))) {
            int port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("tcp")) tcpPort = port; else udpPort = port;
            i += 2;
        }
        if (i >= args.length || (tcpPort < 0 && udpPort < 0)) usage();
        File file = new File(args[i++]);
        double rate = 1;
        boolean once = false;
        for (; i < args.length; i++) {
            if (args[i].equals("--rate") && i + 1 < args.length) rate = Double.parseDouble(args[++i]);
            else if (args[i].equals("--once")) once = true;
            else usage();
        }
        if (rate <= 0) usage();

        List<String> lines = new ArrayList<>();
        for (String l : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
            l = l.replace("\r", "").trim();
            if (!l.isEmpty()) lines.add(l);
        }
        if (lines.isEmpty()) throw new IOException("no lines in " + file);
        long step = Math.round(1000 / rate);
        long[] at = times(file, lines, step);

        DatagramSocket udp = null;
        if (udpPort >= 0) {
            udp = new DatagramSocket(0, LOOPBACK);
            System.out.println("feeder sending udp to 127.0.0.1:" + udpPort);
        }
        if (tcpPort >= 0) {
            ServerSocket server = new ServerSocket(tcpPort, 50, LOOPBACK);
            Thread acceptor = new Thread(() -> accept(server), "accept");
            acceptor.setDaemon(true);
            acceptor.start();
            System.out.println("feeder listening on tcp " + tcpPort);
            synchronized (clients) {
                while (clients.isEmpty()) clients.wait();
            }
        }
        System.out.flush();

        long start = System.currentTimeMillis();
        do {
            for (int n = 0; n < lines.size(); n++) {
                long wait = start + at[n] - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
                byte[] data = (lines.get(n) + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
                if (udp != null) udp.send(new DatagramPacket(data, data.length, LOOPBACK, udpPort));
                for (Socket c : clients) send(c, data);
            }
            start += at[lines.size() - 1] + step;
        } while (!once);
        System.out.println("feeder done");
        for (Socket c : clients) c.close();
        System.exit(0);
    }

    /** Offsets in ms from the start of a pass: from the .tim stamps if there is one, else at the rate. */
    static long[] times(File file, List<String> lines, long step) throws Exception {
        long[] at = new long[lines.size()];
        for (int n = 0; n < at.length; n++) at[n] = n * step;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        File tim = new File(file.getAbsoluteFile().getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".tim");
        if (!tim.exists()) return at;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<String> stamps = Files.readAllLines(tim.toPath(), StandardCharsets.ISO_8859_1);
        int count = Math.min(stamps.size(), at.length);
        long first = 0;
        for (int n = 0; n < count; n++) {
            long t = format.parse(stamps.get(n).trim()).getTime();
            if (n == 0) first = t;
            at[n] = Math.max(n > 0 ? at[n - 1] : 0, t - first);
        }
        for (int n = Math.max(count, 1); n < at.length; n++) at[n] = at[n - 1] + step;
        System.out.println("feeder pacing by " + tim.getName() + " (" + count + " stamps)");
        return at;
    }

    static void accept(ServerSocket server) {
        while (true) {
            try {
                Socket c = server.accept();
                System.out.println("feeder client " + c.getRemoteSocketAddress());
                synchronized (clients) {
                    clients.add(c);
                    clients.notifyAll();
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    static void send(Socket c, byte[] data) {
        try {
            OutputStream out = c.getOutputStream();
            out.write(data);
            out.flush();
        } catch (IOException e) {
            clients.remove(c);
            System.out.println("feeder client gone " + c.getRemoteSocketAddress());
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    static void usage() {
        System.err.println("usage: java stubs/feeder/Feeder.java tcp PORT [udp PORT] FILE [--rate N] [--once]\n"
                + "       java stubs/feeder/Feeder.java udp PORT FILE [--rate N] [--once]");
        System.exit(2);
    }
}
