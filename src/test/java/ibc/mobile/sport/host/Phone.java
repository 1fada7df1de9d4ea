package ibc.mobile.sport.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The phone stand-in: runs the app's activities in Robolectric as a phone would (activity stack, windows, results,
 * permissions, toasts) and gives the commands of ./start. Used by the launcher (PhoneHost) and by the tests.
 */
public class Phone {

    /** An activity on the stack; {@code forResult} is the request its parent waits on, if any. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private static Application providersInstalled;
    /** The phone in use (the one whose activities are on screen). */
    private static Phone active;
    private final Deque<Entry> stack = new ArrayDeque<>();
    private final List<String> log = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    private ShadowActivity.IntentForResult pendingResult;
    private Activity pendingResultActivity;
    private ShadowActivity.PermissionsRequest pendingPermissions;
    private ShadowActivity.PermissionsRequest lastPermissions;
    private Activity pendingPermissionsActivity;
    private Intent pendingPermissionsIntent;
    private int toastsSeen;
    private final Map<UUID, String> works = new LinkedHashMap<>();
    private final Map<UUID, WorkInfo.State> workStates = new HashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the manifest's content providers, as a phone does when the app's process starts. */
    @SuppressWarnings("unchecked")
    private static void installProviders() throws Exception {
        if (providersInstalled == app()) return;
        providersInstalled = app();
        // a phone names the app's process after its package (WorkManager schedules only in that process)
        app().getApplicationInfo().processName = app().getPackageName();
        // a spinner tells its listener of a pick once, as the framework does (Robolectric's own shortcut calls it twice)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // a phone on Wi-Fi: the active network is connected and validated (WorkManager's network constraint reads both)
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // a new process: no WorkManager (nor the app's database helper) left from an earlier app of this JVM (a test before)
        for (String name : new String[]{"androidx.work.impl.WorkManagerImpl.sDelegatedInstance",
                "androidx.work.impl.WorkManagerImpl.sDefaultInstance", "androidx.startup.AppInitializer.sInstance",
                "ibc.mobile.sport.database.IbcDatabaseHelper.mInstance"}) {
            int dot = name.lastIndexOf('.');
            Field f = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            f.setAccessible(true);
            f.set(null, null);
        }
        var info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS
                | PackageManager.GET_META_DATA);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /**
     * A new app process computes the app's folder constants again; in one JVM (tests one after another) they keep
     * the first app's files folder, so that folder is made a link to this app's.
     */
    private static void newProcess() throws java.io.IOException {
        java.nio.file.Path stale = new File(ibc.mobile.sport.utils.Constants.TMP_FOLDER).getParentFile().toPath();
        java.nio.file.Path files = app().getFilesDir().toPath();
        if (stale.equals(files)) return;
        if (java.nio.file.Files.isSymbolicLink(stale)) java.nio.file.Files.delete(stale);
        else org.apache.commons.io.FileUtils.deleteDirectory(stale.toFile());
        java.nio.file.Files.createDirectories(stale.getParent());
        java.nio.file.Files.createSymbolicLink(stale, files);
    }

    /** The user of tries and tests behind the licence gate. */
    public static final String USER = "someone@example.org";

    /**
     * What a licence validated once leaves on the phone: the e-mail and the user's profile (never the validity,
     * which only the licence server gives). Starting a named activity starts behind the gate.
     */
    public static void behindTheGate() {
        SharedPreferences valid = app().getSharedPreferences("iTripValidPrefs", Context.MODE_PRIVATE);
        if (valid.getString("email", "").isEmpty()) valid.edit().putString("email", USER).commit();
        SharedPreferences profile = app().getSharedPreferences("profilePrefs", Context.MODE_PRIVATE);
        if (!profile.contains("profile_json")) {
            profile.edit().putString("profile_json", "{\"email\":\"" + valid.getString("email", USER) + "\",\"groups\":[]}").commit();
        }
    }

    /**
     * Starts the manifest's launcher activity, or the app activity named: behind the licence gate, after the
     * start-up work the splash runs there (InitializationWorker: folders, bundled maps, route sets; then the chart list).
     */
    public Activity start(String activityClass) throws Exception {
        active = this;
        // one shared storage, as on a phone: its root and its public folders (Download, Documents) lie in one place
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                android.os.Environment.getExternalStoragePublicDirectory(null).toPath());
        newProcess();
        installProviders();
        if (activityClass != null) {
            behindTheGate();
            UUID init = work("ibc.mobile.sport.workers.InitializationWorker", Map.of());
            waitUntil(() -> {
                try {
                    return WorkManager.getInstance(app()).getWorkInfoById(init).get().getState().isFinished();
                } catch (Exception e) {
                    return true;
                }
            }, 20000);
            // and, that work done, the splash fetches the server's chart list (the map library lists it)
            try {
                ibc.mobile.sport.ITripApplication a = (ibc.mobile.sport.ITripApplication) app();
                new androidx.lifecycle.ViewModelProvider(a, a.getViewModelFactory()).get(ibc.mobile.sport.viewmodels.DataViewModel.class)
                        .setMapFilesData(ibc.mobile.sport.utils.MapRetrofitInstance.getApiService().getMapfiles12().execute().body());
            } catch (java.io.IOException e) {
                // no server: the list stays empty, as the splash leaves it
            }
            takeLog();
        }
        Intent intent;
        if (activityClass == null) {
            intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
            if (intent == null) {
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                activityClass = app().getPackageManager().queryIntentActivities(
                        intent.setPackage(app().getPackageName()), 0).get(0).activityInfo.name;
                intent.setClassName(app(), activityClass);
            }
        } else {
            intent = new Intent().setClassName(app(), activityClass);
        }
        launch(intent, -1);
        settle();
        return current();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        if (!stack.isEmpty() && !current().isFinishing()) {
            current().onWindowFocusChanged(false);
        }
        stack.push(new Entry(controller, intent, requestCode));
        controller.setup();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** What the app started that the phone does not run (other apps, browsers, share sheets), in order. */
    public List<Intent> startedIntents() {
        return started;
    }

    /** Lines of what happened besides the screen (toasts, started intents, finished activities). */
    public List<String> takeLog() {
        List<String> l = new ArrayList<>(log);
        log.clear();
        return l;
    }

    /** A line for the log of the phone in use (PhoneSoundPool: sounds played). */
    static void note(String line) {
        if (active != null) active.log.add(line);
    }

    /**
     * Stores the user's profile with these groups, as the licence server gives it on validation, and starts the
     * activity on top again, which reads it (share position offers the groups).
     */
    public void profile(String... groups) throws Exception {
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < groups.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"_id\":").append(i + 1).append(",\"grupo\":\"").append(groups[i]).append("\"}");
        }
        app().getSharedPreferences("profilePrefs", Context.MODE_PRIVATE).edit().putString("profile_json",
                "{\"email\":\"" + USER + "\",\"token\":\"t1\",\"groups\":[" + json + "]}").commit();
        stack.peek().controller.recreate();
        settle();
    }

    /**
     * Runs the main looper for MS milliseconds of its clock (0: what is due now). The clock moves on while it works,
     * as a phone's does, so that an animation re-posting itself at once (a map's fling) comes to its end.
     */
    private static void run(long ms) {
        var looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        for (int n = 1; ; n++) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (looper.isIdle() && (next == 0 || next > end)) {
                if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(end - SystemClock.uptimeMillis()));
                if (looper.isIdle()) break;
            }
            looper.runOneTask();   // the next task, the clock at its time
            if (n % 10 == 0) ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1));
        }
        looper.idle();   // the idle handlers
    }

    /** Runs the main looper until nothing is due, then handles what the app asked of the phone. */
    public void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            run(0);
            if (!handleRequests()) break;
        }
        // a person's next step comes a moment later: animations (drawers, dialogs) run to their end, frame by frame
        for (int i = 0; i < 8; i++) {
            run(50);
            drawFrame();
            handleRequests();
        }
        List<Toast> toasts = shadowOf(app()).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            View v = toasts.get(i).getView();
            String text = v != null ? texts(v) : String.valueOf(org.robolectric.util.ReflectionHelpers.<String>getField(shadowOf(toasts.get(i)), "text"));
            log.add("toast: " + text);
        }
        toastsSeen = toasts.size();
        for (Map.Entry<UUID, String> w : works.entrySet()) {
            WorkInfo info = WorkManager.getInstance(app()).getWorkInfoById(w.getKey()).get();
            if (info != null && info.getState() != workStates.get(w.getKey())) {
                workStates.put(w.getKey(), info.getState());
                log.add("work " + w.getValue() + ": " + info.getState()
                        + (info.getOutputData().getKeyValueMap().isEmpty() ? "" : " " + info.getOutputData().getKeyValueMap()));
            }
        }
    }

    private boolean handleRequests() throws Exception {
        boolean changed = false;
        Activity a = current();
        if (a == null) return false;
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.PermissionsRequest p = sa.getLastRequestedPermission();
        if (p != null && p != lastPermissions) {
            lastPermissions = p;
            pendingPermissions = p;
            pendingPermissionsActivity = a;
            log.add("permissions asked: " + String.join(", ", p.requestedPermissions) + " (grant/deny)");
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = sa.getNextStartedActivityForResult()) != null) {
            if (sa.peekNextStartedActivity() != null && sa.peekNextStartedActivity().filterEquals(forResult.intent)) {
                sa.getNextStartedActivity();
            }
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.intent.getAction())) {
                pendingPermissionsIntent = forResult.intent;
                continue;   // answered with grant/deny
            }
            if (isOwnActivity(forResult.intent) && !isScanner(forResult.intent)) {
                launch(forResult.intent, forResult.requestCode);
                log.add("opened: " + forResult.intent.getComponent().getShortClassName());
            } else if (forResult.requestCode < 0) {   // startActivity: nothing waits
                started.add(forResult.intent);
                log.add("started: " + describe(forResult.intent));
            } else {
                pendingResult = forResult;
                pendingResultActivity = a;
                log.add("waits for a result (pick/result/cancel): " + describe(forResult.intent));
            }
            changed = true;
        }
        Intent intent;
        while ((intent = sa.getNextStartedActivity()) != null) {
            if (isOwnActivity(intent)) {
                launch(intent, -1);
                log.add("opened: " + intent.getComponent().getShortClassName());
            } else {
                started.add(intent);
                log.add("started: " + describe(intent));
            }
            changed = true;
        }
        // finished activities leave the stack; a result goes to the activity below
        List<Entry> entries = new ArrayList<>(stack);
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            Activity finished = e.controller.get();
            if (!finished.isFinishing()) continue;
            stack.remove(e);
            log.add("finished: " + finished.getClass().getSimpleName());
            e.controller.pause().stop().destroy();
            if (e.requestCode >= 0 && i + 1 < entries.size()) {
                ShadowActivity fa = shadowOf(finished);
                shadowOf(entries.get(i + 1).controller.get()).receiveResult(e.intent, fa.getResultCode(), fa.getResultIntent());
            }
            if (i == 0 && !stack.isEmpty() && current().isFinishing() == false && !current().hasWindowFocus()) {
                stack.peek().controller.restart().resume();
                current().onWindowFocusChanged(true);
            }
            changed = true;
        }
        return changed;
    }

    private static boolean isOwnActivity(Intent intent) {
        Intent resolved = new Intent(intent);
        if (resolved.getComponent() == null) {
            resolved.setPackage(app().getPackageName());
            var infos = app().getPackageManager().queryIntentActivities(resolved, PackageManager.MATCH_DEFAULT_ONLY);
            if (infos.isEmpty()) return false;
            intent.setComponent(new ComponentName(app(), infos.get(0).activityInfo.name));
        }
        return intent.getComponent().getPackageName().equals(app().getPackageName());
    }

    /** The QR scanner needs the camera: the phone stand-in answers it with result/cancel instead of running it. */
    private static boolean isScanner(Intent intent) {
        try {
            return com.journeyapps.barcodescanner.CaptureActivity.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static String describe(Intent i) {
        StringBuilder sb = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) sb.append(' ').append(i.getData());
        if (i.getComponent() != null) sb.append(' ').append(i.getComponent().flattenToShortString());
        if (i.getType() != null) sb.append(" type=").append(i.getType());
        if (i.getExtras() != null) sb.append(" extras=").append(new ArrayList<>(i.getExtras().keySet()));
        return sb.toString();
    }

    // ---- windows and views ----

    /** Root views of every window on screen, top first. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> views = new ArrayList<>((List<View>) f.get(global));
            // the top activity's window, and above it the windows of that activity (dialogs, popups), newest first
            Activity top = active != null ? active.current() : null;
            List<View> shown = new ArrayList<>();
            View base = null;
            for (int i = views.size() - 1; i >= 0; i--) {
                View v = views.get(i);
                if (!v.isAttachedToWindow() || v.getVisibility() != View.VISIBLE || isToast(v)) continue;
                if (top != null && v == top.getWindow().getDecorView()) base = v;
                else if (top == null || owner(v) == top || over(v, top)) shown.add(v);
            }
            if (base != null) shown.add(base);
            return shown;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Activity owner(View root) {
        Context c = root.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    /** A popup window shown over the activity's window (its token), whatever context inflated its views. */
    private static boolean over(View root, Activity a) {
        return root.getLayoutParams() instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) root.getLayoutParams()).token == a.getWindow().getDecorView().getWindowToken();
    }

    private static boolean isToast(View root) {
        return root.getLayoutParams() instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_TOAST;
    }

    /** Finds a shown view by id name or by its text (or hint, or content description), topmost window first. */
    public static View find(String what) {
        boolean byText = what.startsWith("\"");
        String key = byText ? what.replaceAll("^\"|\"$", "") : what;
        for (View root : windows()) {
            View v = find(root, key, byText);
            if (v != null) return v;
        }
        return null;
    }

    private static View find(View v, String key, boolean byText) {
        if (v.getVisibility() != View.VISIBLE || closedDrawer(v)) return null;
        String label = label(v);
        if (byText ? label != null && key.equals(label.replace('\n', ' ')) : key.equals(idName(v))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = find(g.getChildAt(i), key, byText);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String label(View v) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) return t.toString();
            CharSequence h = ((TextView) v).getHint();
            if (h != null) return h.toString();
        }
        return v.getContentDescription() != null ? v.getContentDescription().toString() : null;
    }

    static String idName(View v) {
        if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean closedDrawer(View v) {
        return v.getParent() instanceof DrawerLayout && v.getLayoutParams() instanceof DrawerLayout.LayoutParams
                && ((DrawerLayout.LayoutParams) v.getLayoutParams()).gravity != Gravity.NO_GRAVITY
                && !((DrawerLayout) v.getParent()).isDrawerOpen(v);
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = texts(g.getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(t);
            }
        }
        return sb.toString();
    }

    /** Every window on screen, top first, as an indented view tree; also the action bar's menu items. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        for (View root : windows()) {
            Object cb = windowOwner(root);
            if (cb instanceof androidx.appcompat.view.WindowCallbackWrapper) cb = ((androidx.appcompat.view.WindowCallbackWrapper) cb).getWrapped();
            sb.append("window: ").append(cb != null ? cb.getClass().getSimpleName() : root.getClass().getSimpleName()).append('\n');
            dump(root, 1, sb);
            Toolbar bar = toolbar(root);
            if (bar != null) {
                Menu menu = bar.getMenu();
                for (int i = 0; i < menu.size(); i++) menuItems(menu.getItem(i), 1, sb);
            }
        }
        return sb.toString();
    }

    private static Object windowOwner(View root) {
        try {
            Field f = root.getClass().getDeclaredField("mWindow");
            f.setAccessible(true);
            Window w = (Window) f.get(root);
            return w != null ? w.getCallback() : null;
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    private static void menuItems(MenuItem item, int depth, StringBuilder sb) {
        if (!item.isVisible()) return;
        sb.append("  ".repeat(depth)).append("menu ");
        try {
            sb.append(app().getResources().getResourceEntryName(item.getItemId()));
        } catch (RuntimeException e) {
            sb.append(item.getItemId());
        }
        sb.append(" \"").append(item.getTitle()).append('"');
        if (item.getIcon() != null && shadowOf(item.getIcon()).getCreatedFromResId() > 0) {
            sb.append(" [icon ").append(app().getResources().getResourceEntryName(shadowOf(item.getIcon()).getCreatedFromResId())).append(']');
        }
        if (item.isCheckable()) sb.append(item.isChecked() ? " [checked]" : " [unchecked]");
        if (!item.isEnabled()) sb.append(" [disabled]");
        sb.append('\n');
        if (item.hasSubMenu()) {
            Menu sub = item.getSubMenu();
            for (int i = 0; i < sub.size(); i++) menuItems(sub.getItem(i), depth + 1, sb);
        }
    }

    private static Toolbar toolbar(View v) {
        if (v instanceof Toolbar && v.isShown()) return (Toolbar) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Toolbar t = toolbar(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() == View.GONE) return;
        String id = idName(v);
        String label = label(v);
        boolean plain = id == null && label == null && v instanceof ViewGroup;
        int next = depth;
        if (!plain) {
            sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
            if (id != null) sb.append(" #").append(id);
            if (label != null && !label.isEmpty()) sb.append(" \"").append(label.replace('\n', ' ')).append('"');
            if (v instanceof EditText && ((EditText) v).getText().length() == 0 && ((EditText) v).getHint() != null)
                sb.append(" (hint)");
            if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
                int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
                if (res > 0) sb.append(" [image ").append(v.getResources().getResourceEntryName(res)).append(']');
            }
            if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate())
                sb.append(" [").append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax()).append(']');
            if (!v.isEnabled()) sb.append(" [disabled]");
            if (v.getVisibility() == View.INVISIBLE) sb.append(" [invisible]");
            if (closedDrawer(v)) sb.append(" [closed drawer]");
            sb.append('\n');
            next = depth + 1;
        }
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE && !closedDrawer(v)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), next, sb);
        }
    }

    private Bitmap frame;

    /** Draws the windows as the display would, which also advances scrolls and drawer slides (computeScroll). */
    private void drawFrame() {
        for (View root : windows()) {
            if (root.getWidth() <= 0 || root.getHeight() <= 0) continue;
            if (frame == null || frame.getWidth() < root.getWidth() || frame.getHeight() < root.getHeight()) {
                frame = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    /** A screenshot of the windows on screen, bottom first, dialogs centred with their dim. */
    public void shot(String file) throws Exception {
        View base = current().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            int x = 0, y = 0;
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                }
                int hg = lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK, vg = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                x = hg == Gravity.CENTER_HORIZONTAL ? (bmp.getWidth() - root.getWidth()) / 2
                        : hg == Gravity.RIGHT || hg == Gravity.END ? bmp.getWidth() - root.getWidth() : lp.x;
                y = vg == Gravity.CENTER_VERTICAL ? (bmp.getHeight() - root.getHeight()) / 2
                        : vg == Gravity.BOTTOM ? bmp.getHeight() - root.getHeight() : lp.y;
                if (lp.gravity == Gravity.NO_GRAVITY && root != base) {
                    int[] loc = new int[2];
                    root.getLocationOnScreen(loc);
                    x = loc[0];
                    y = loc[1];
                }
            }
            canvas.save();
            canvas.translate(x, y);
            root.draw(canvas);
            canvas.restore();
        }
        File out = new File(file);
        if (out.getAbsoluteFile().getParentFile() != null) out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
    }

    // ---- commands ----

    private static View need(String what) {
        View v = find(what);
        if (v == null) throw new IllegalArgumentException("no view on screen: " + what);
        return v;
    }

    public void tap(String what) throws Exception {
        View v = need(what);
        // a check box toggles itself, but a checkable row of a list (a single-choice dialog) is the list's to click
        while (!v.isClickable() && v.getParent() instanceof View && (!(v instanceof Checkable) || v.getParent() instanceof AdapterView)) {
            if (v.getParent() instanceof AdapterView) {   // a row of a list or grid
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            v = (View) v.getParent();   // a label inside a clickable row
        }
        v.performClick();
        settle();
    }

    public void longTap(String what) throws Exception {
        need(what).performLongClick();
        settle();
    }

    public void type(String id, String text) throws Exception {
        ((EditText) need(id)).setText(text);
        settle();
    }

    /** Moves a SeekBar as a finger would: start of touch, progress from the user, end of touch. */
    public void seek(String id, int progress) throws Exception {
        SeekBar bar = (SeekBar) need(id);
        Method startTouch = SeekBar.class.getDeclaredMethod("onStartTrackingTouch");
        Method stopTouch = SeekBar.class.getDeclaredMethod("onStopTrackingTouch");
        Method set = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
        startTouch.setAccessible(true);
        stopTouch.setAccessible(true);
        set.setAccessible(true);
        startTouch.invoke(bar);
        set.invoke(bar, progress, true, false);
        stopTouch.invoke(bar);
        settle();
    }

    public void check(String id) throws Exception {
        need(id).performClick();
        settle();
    }

    /** The keyboard's action key (search, go, done) in a text field, e.g. a search view's search_src_text. */
    public void submit(String id) throws Exception {
        ((TextView) need(id)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    /** Chooses an options-menu item (submenu items too) by id name. */
    public void menu(String id) throws Exception {
        Activity a = current();
        int itemId = a.getResources().getIdentifier(id, "id", a.getPackageName());
        MenuItem item = null;
        Toolbar bar = toolbar(a.getWindow().getDecorView());
        if (bar != null) item = findItem(bar.getMenu(), itemId);
        if (item == null) throw new IllegalArgumentException("no menu item: " + id);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    private static MenuItem findItem(Menu menu, int id) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == id) return item;
            if (item.hasSubMenu()) {
                MenuItem sub = findItem(item.getSubMenu(), id);
                if (sub != null) return sub;
            }
        }
        return null;
    }

    /** A finger on the screen at x, y (screen pixels), to the topmost window under it: a tap. */
    public void touch(float x, float y) throws Exception {
        gesture(new float[][]{{x, y}}, 50);
    }

    /** A long press at x, y. */
    public void press(float x, float y) throws Exception {
        gesture(new float[][]{{x, y}}, 800);
    }

    /** A drag from x1, y1 to x2, y2 in small steps. */
    public void drag(float x1, float y1, float x2, float y2) throws Exception {
        float[][] path = new float[11][];
        for (int i = 0; i <= 10; i++) path[i] = new float[]{x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10};
        gesture(path, 300);
    }

    /**
     * A pan of ms milliseconds whose finger rests at x2, y2 before it lifts, so the lift has no speed: the chart
     * moves without a fling.
     */
    public void drag(float x1, float y1, float x2, float y2, long ms) throws Exception {
        float[][] path = new float[15][];
        for (int i = 0; i < 15; i++) {
            int k = Math.min(i, 10);
            path[i] = new float[]{x1 + (x2 - x1) * k / 10, y1 + (y2 - y1) * k / 10};
        }
        gesture(path, ms);
    }

    /** A long press at x1, y1 that then drags to x2, y2 without lifting (reordering a list or grid). */
    public void pressDrag(float x1, float y1, float x2, float y2) throws Exception {
        float[][] path = new float[21][];
        for (int i = 0; i <= 20; i++) {
            int k = Math.max(0, i - 10);
            path[i] = new float[]{x1 + (x2 - x1) * k / 10, y1 + (y2 - y1) * k / 10};
        }
        gesture(path, 1600);
    }

    private void gesture(float[][] path, long ms) throws Exception {
        View root = windows().get(0);
        int[] at = new int[2];
        root.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        long step = Math.max(10, ms / path.length);
        root.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, path[0], at));
        for (int i = 1; i < path.length; i++) {
            run(step);
            root.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, path[i], at));
        }
        run(path.length == 1 ? ms : step);
        root.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, path[path.length - 1], at));
        settle();
    }

    /** A touch at screen point p, in the coordinates of the window at {@code at}; its raw coordinates stay the screen's. */
    private static MotionEvent event(long down, int action, float[] p, int[] at) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
        e.offsetLocation(-at[0], -at[1]);
        return e;
    }

    /** The back key, to the topmost window. */
    public void back() throws Exception {
        View top = windows().isEmpty() ? current().getWindow().getDecorView() : windows().get(0);
        long now = SystemClock.uptimeMillis();
        top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        settle();
    }

    /** Turns the phone (portrait to landscape and back): the activity on top is recreated from its saved state. */
    public void rotate() throws Exception {
        boolean land = current().getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        stack.peek().controller.recreate();
        settle();
    }

    /** Lets time pass: background threads run in real time, the main looper's clock moves with them. */
    public void waitFor(long ms) throws Exception {
        long step = 50;
        for (long done = 0; done < ms; done += step) {
            Thread.sleep(Math.min(step, ms - done));
            run(Math.min(step, ms - done));
            handleRequests();
        }
        settle();
    }

    /** Lets time pass until the condition holds (true) or the time is up (false). */
    public boolean waitUntil(java.util.function.BooleanSupplier condition, long ms) throws Exception {
        for (long done = 0; done < ms; done += 50) {
            if (condition.getAsBoolean()) return true;
            waitFor(50);
        }
        return condition.getAsBoolean();
    }

    /** Answers the pending activity-for-result with RESULT_OK and the given data. */
    public void result(int resultCode, Intent data) throws Exception {
        if (pendingResult == null) throw new IllegalStateException("no activity waits for a result");
        ShadowActivity.IntentForResult r = pendingResult;
        pendingResult = null;
        shadowOf(pendingResultActivity).receiveResult(r.intent, resultCode, data);
        settle();
    }

    public void result(Map<String, String> extras) throws Exception {
        Intent data = new Intent();
        extras.forEach(data::putExtra);
        result(Activity.RESULT_OK, data);
    }

    /**
     * Copies files onto the phone's shared storage, into FOLDER under it (e.g. Documents/iSport1.0/Ais) or at that
     * absolute path, as a person does over a USB cable; returns that folder on the phone.
     */
    public static File push(String folder, String... files) throws Exception {
        File dir = new File(folder).isAbsolute() ? new File(folder)
                : new File(android.os.Environment.getExternalStoragePublicDirectory(null), folder);
        dir.mkdirs();
        for (String f : files) {
            java.nio.file.Files.copy(new File(f).toPath(), new File(dir, new File(f).getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return dir;
    }

    /** Answers a file or document picker with that file. */
    public void pick(String path) throws Exception {
        File f = new File(path).getAbsoluteFile();
        Intent data = new Intent().setData(Uri.fromFile(f)).putExtra("selectedFile", f.getAbsolutePath());
        if (pendingResult == null && !stack.isEmpty() && stack.peek().requestCode >= 0) {
            current().setResult(Activity.RESULT_OK, data);   // an app picker on screen: it returns the file
            current().finish();
            settle();
            return;
        }
        result(Activity.RESULT_OK, data);
    }

    public void cancel() throws Exception {
        result(Activity.RESULT_CANCELED, null);
    }

    /** Answers the pending permission request. */
    public void permissions(boolean grant) throws Exception {
        if (pendingPermissions == null) throw new IllegalStateException("no permission request pending");
        ShadowActivity.PermissionsRequest p = pendingPermissions;
        Activity a = pendingPermissionsActivity;
        int[] results = new int[p.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) shadowOf(app()).grantPermissions(p.requestedPermissions);
        else shadowOf(app()).denyPermissions(p.requestedPermissions);
        pendingPermissions = null;
        // answered as the phone's permission screen does, so the activity's request in progress ends
        shadowOf(a).receiveResult(pendingPermissionsIntent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
    }

    /** Delivers an intent with that data to the current activity, as a link opened on the phone would. */
    public void open(String uri) throws Exception {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app().getPackageName());
        stack.peek().controller.newIntent(i);
        settle();
    }

    /**
     * Enqueues one of the app's workers as the app does, with input KEY=VALUE (a string), or KEY:int=, KEY:long=,
     * KEY:double=, KEY:bool=, KEY:ints=1,2,3 for other types.
     */
    @SuppressWarnings("unchecked")
    public UUID work(String workerClass, Map<String, String> input) throws Exception {
        Data.Builder data = new Data.Builder();
        input.forEach((key, value) -> {
            String[] k = key.split(":");
            String type = k.length > 1 ? k[1] : "";
            switch (type) {
                case "int": data.putInt(k[0], Integer.parseInt(value)); break;
                case "long": data.putLong(k[0], Long.parseLong(value)); break;
                case "double": data.putDouble(k[0], Double.parseDouble(value)); break;
                case "bool": data.putBoolean(k[0], Boolean.parseBoolean(value)); break;
                case "ints": data.putIntArray(k[0], java.util.Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray()); break;
                default: data.putString(k[0], value);
            }
        });
        Class<? extends ListenableWorker> cls = (Class<? extends ListenableWorker>) Class.forName(workerClass);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(cls).setInputData(data.build()).build();
        works.put(request.getId(), cls.getSimpleName());
        WorkManager.getInstance(app()).enqueue(request);
        settle();
        return request.getId();
    }

    /** Activities still on the stack, top first (to finish them at the end). */
    public void close() {
        while (!stack.isEmpty()) {
            Entry e = stack.pop();
            try {
                if (!e.controller.get().isDestroyed()) e.controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already paused or stopped
            }
        }
        PhoneContextImpl.stopAll();
    }

    static Map<String, String> extras(String[] words, int from) {
        Map<String, String> m = new HashMap<>();
        for (int i = from; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq > 0) m.put(words[i].substring(0, eq), words[i].substring(eq + 1));
        }
        return m;
    }
}
