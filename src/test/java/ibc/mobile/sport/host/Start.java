package ibc.mobile.sport.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Main of ./start: Retrofit then hands its callbacks to the main looper, as on a phone (it reads java.vm.name,
 * which the command line cannot set), and PhoneHost runs in Robolectric with standard input passed on.
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("java.vm.name", "Dalvik");
        if (args.length > 0) System.setProperty("start.activity", args[0]);
        Result r = new JUnitCore().run(PhoneHost.class);
        r.getFailures().forEach(f -> System.out.println("host failed: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
