package ibc.mobile.sport.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone stand-in of ./start: launches the app's launcher activity (or the one named by the system property
 * start.activity) as a phone would, then reads commands from standard input, one a line, until quit or end of
 * input, and prints after each what changed on screen. Not a test: run by Start through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneHost {

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        // An empty default means the property is unset, and null goes to `Phone.start`.
        String activity = System.getProperty("start.activity", "");
        phone.start(activity.isEmpty() ? null : activity);
        // `before` is the baseline that every later screen is compared against.
        String before = phone.screen();
        print(phone.takeLog());
        System.out.print(before);
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                boolean showAll = run(phone, line);
                print(phone.takeLog());
                // No current activity after a command means the app has closed, so the loop ends
                // and the phone is closed.
                if (phone.current() == null) {
                    System.out.println("the app has closed");
                    break;
                }
                String after = phone.screen();
                if (showAll) System.out.print(after);
                else printChanges(before, after);
                // `before` only advances after a successful command, so after an error the next
                // diff is still taken against the last good screen.
                before = after;
            } catch (Exception | AssertionError e) {
                System.out.println("error: " + e);
                print(phone.takeLog());
            }
        }
        phone.close();
    }

    /** Runs one command; true when the whole screen is to be printed. */
    private static boolean run(Phone phone, String line) throws Exception {
        // `w` holds the whitespace-separated words, and `rest` is everything after the first
        // space, trimmed, or empty when there is no space.
        String[] w = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (w[0]) {
            // Only "screen" returns true. Every other command acts and falls through to return
            // false.
            case "screen": return true;
            case "shot": phone.shot(rest); System.out.println("saved " + rest); break;
            case "tap": phone.tap(rest); break;
            case "longtap": phone.longTap(rest); break;
            // The text is `rest` without the field word. For "type name Ann Lee", `rest` is "name
            // Ann Lee" and the text is "Ann Lee".
            case "type": phone.type(w[1], rest.substring(w[1].length()).trim()); break;
            case "seek": phone.seek(w[1], Integer.parseInt(w[2])); break;
            case "check": phone.check(w[1]); break;
            case "submit": phone.submit(w[1]); break;
            case "menu": phone.menu(w[1]); break;
            case "back": phone.back(); break;
            case "rotate": phone.rotate(); break;
            case "wait": phone.waitFor(Long.parseLong(w[1])); break;
            case "pick": phone.pick(rest); break;
            case "push": System.out.println("pushed to " + Phone.push(w[1], java.util.Arrays.copyOfRange(w, 2, w.length))); break;
            case "result": phone.result(Phone.extras(w, 1)); break;
            case "cancel": phone.cancel(); break;
            case "grant": phone.permissions(true); break;
            case "deny": phone.permissions(false); break;
            case "open":
                // Refuses a status or collection_status query parameter equal to "approved".
                // "pay?a=1&status=approved" matches, but "pay?status=approvedX" does not, because
                // only & or the end may follow.
                if (rest.matches(".*[?&](collection_)?status=approved(&.*)?")) {
                    throw new IllegalArgumentException("the payment stand-in answers unpaid: only a test may deliver an approved payment");
                }
                phone.open(rest);
                break;
            case "work": phone.work(w[1], Phone.extras(w, 2)); break;
            case "bt": PhoneBluetoothDevice.pair(w[1], w[2], w[3]); System.out.println("paired " + w[2] + " " + w[1]); break;
            case "btdrop": PhoneBluetoothDevice.drop(w[1]); break;
            case "profile": phone.profile(java.util.Arrays.copyOfRange(w, 1, w.length)); break;
            case "touch": phone.touch(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
            case "press": phone.press(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
            case "pressdrag": phone.pressDrag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4])); break;
            case "drag":
                // Six words or more give the duration in `w[5]`. Otherwise the four-coordinate
                // form is used.
                if (w.length > 5) phone.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]), Long.parseLong(w[5]));
                else phone.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
                break;
            // The exception reaches the loop in `run`, which prints it as an error.
            default: throw new IllegalArgumentException("unknown command: " + w[0]);
        }
        return false;
    }

    private static void print(List<String> lines) {
        for (String l : lines) System.out.println("* " + l);
    }

    /** Lines that left the screen (-) and lines that came (+). */
    private static void printChanges(String before, String after) {
        // Compares the screens as multisets, ignoring order. Each new line removes one equal old
        // line. For old "A,B,B" and new "B,C", "A" and "B" are left over and "C" is added.
        List<String> old = new ArrayList<>(List.of(before.split("\n")));
        List<String> added = new ArrayList<>();
        for (String l : after.split("\n")) {
            if (!old.remove(l)) added.add(l);
        }
        // Empty leftover lines are not reported as removed.
        for (String l : old) if (!l.isEmpty()) System.out.println("- " + l);
        for (String l : added) System.out.println("+ " + l);
        if (old.isEmpty() && added.isEmpty()) System.out.println("(no change on screen)");
    }
}
