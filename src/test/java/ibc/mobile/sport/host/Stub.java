package ibc.mobile.sport.host;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The stub server (stubs/server/StubServer.java) as its own process, for the tests that talk to the app's servers:
 * on the address and with the certificate and hosts file the build made (pom: stub.ip, stub.dir), over a fresh copy
 * of stubs/data.
 */
public final class Stub {

    private static Process process;

    private Stub() {
    }

    /** The stub's data folder (what it serves and what it keeps of uploads). */
    public static File data() {
        return new File(System.getProperty("stub.dir"), "data");
    }

    public static synchronized void start() throws Exception {
        if (process != null) return;
        File dir = new File(System.getProperty("stub.dir"));
        FileUtils.deleteDirectory(data());
        FileUtils.copyDirectory(new File(System.getProperty("stub.data")), data());
        File log = new File(dir, "stub.log");
        Files.deleteIfExists(log.toPath());
        String java = System.getProperty("java.home") + "/bin/java";
        process = new ProcessBuilder(java, "stubs/server/StubServer.java", "serve", dir.getPath(),
                System.getProperty("stub.ip"), data().getPath()).redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 300; i++) {
            if (log.exists() && FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains("stub listening")) return;
            if (!process.isAlive()) break;
            Thread.sleep(100);
        }
        stop();
        throw new IllegalStateException("the stub server did not start: " + (log.exists() ? FileUtils.readFileToString(log, StandardCharsets.UTF_8) : ""));
    }

    public static synchronized void stop() throws InterruptedException {
        if (process == null) return;
        process.destroy();
        process.waitFor();
        process = null;
    }

    /** What the stub logged so far (one line a request). */
    public static String log() {
        try {
            return FileUtils.readFileToString(new File(System.getProperty("stub.dir"), "stub.log"), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
