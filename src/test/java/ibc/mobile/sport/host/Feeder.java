package ibc.mobile.sport.host;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The NMEA/AIS feeder of stubs/feeder as its own process, on a free port of 127.0.0.1, for the tests. */
public final class Feeder {

    private final Process process;
    public final int port;

    private final File log;

    private Feeder(Process process, int port, File log) {
        this.process = process;
        this.port = port;
        this.log = log;
    }

    /** Plays FILE (relative to the project) over TCP or UDP ("tcp"/"udp") at rate lines a second, looping. */
    public static Feeder start(String protocol, String file, int rate) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        return start(protocol, file, rate, port);
    }

    /** The same on a given port (a gateway back on its address after a loss). */
    public static Feeder start(String protocol, String file, int rate, int port) throws Exception {
        File log = File.createTempFile("feeder", ".log");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/feeder/Feeder.java",
                protocol, String.valueOf(port), file, "--rate", String.valueOf(rate))
                .redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 200 && !Files.readString(log.toPath()).contains("feeder "); i++) Thread.sleep(50);
        return new Feeder(p, port, log);
    }

    /** What the feeder printed so far (clients connected and gone). */
    public String log() throws Exception {
        return Files.readString(log.toPath());
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
