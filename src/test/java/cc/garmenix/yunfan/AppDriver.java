/*
 * Runs the app's activities and services under Robolectric for the tests and the screenshot run.
 * start() keeps controllers in creation order with front as the resumed one: it pauses the old
 * front, reuses a live singleTask instance or builds a new one, then stops or destroys the old
 * front. step() advances the main looper, drains the activities the app started, pairs each with
 * its request code, hosts the app's own ones, and hands results back through askedBy. Construct
 * the driver before any screen is opened, drive it with run or runUntil, and end with close or
 * stopVpn.
 */
package cc.garmenix.yunfan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cc.garmenix.yunfan.backend.BackendServer;
import cc.garmenix.yunfan.config.SessionUtils;

/**
 * Hosts the app as Android would under Robolectric: grants the permissions the manifest asks for,
 * starts the launcher activity, runs the main looper in real time and starts each activity the
 * app starts, brings a live singleTask activity back with the new intent, and hands a finished
 * activity's result to the one that started it for a result. The backend replacement runs in the
 * same process.
 */
public class AppDriver {
    /**
     * Static, so every driver and every test in the same class loader share one server and its
     * data.
     */
    private static BackendServer backend;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity this driver created, in creation order; it is never pruned, so finished ones
     * stay and current() skips them.
     */
    public final List<Activity> started = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * The controller last brought to the resumed state, or null before the first start.
     */
    private ActivityController<? extends Activity> front;
    /** Each activity started for a result, with the activity that asked for it. */
    private final Map<Activity, Activity> askedBy = new HashMap<>();

    /** Starts the backend once per sandbox and points the app's start addresses at it. */
    public static BackendServer backend() throws Exception {
        if (backend == null) {
            // Port 0 lets the system pick a free port, and a new temporary directory holds the
            // server's data.
            backend = new BackendServer(0, Files.createTempDirectory("backend").toFile()).start();
        }
        // Set on every call, not only the first, so each test points the app's start addresses at
        // the running server.
        SessionUtils.serviceUrl = backend.baseUrl();
        SessionUtils.fallbackServiceUrl = backend.baseUrl();
        return backend;
    }

    public AppDriver() throws Exception {
        // a bound service is created and bound for real, as on a device
        System.setProperty("robolectric.bindRealServices", "true");
        backend();
        // Grants every permission the manifest requests, so the app's runtime permission checks
        // pass.
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
    }

    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // the screen in front is paused for the new one, stopped once it is covered, and
            // destroyed if it finished
            ActivityController<? extends Activity> previous = front;
            if (previous != null) {
                previous.pause();
            }
            ActivityController<? extends Activity> task = liveSingleTask(intent, cls);
            if (task != null) {
                // the activities above it finish, and it gets the intent instead of a new instance
                for (ActivityController<? extends Activity> c : controllers.subList(controllers.indexOf(task) + 1, controllers.size())) {
                    c.get().finish();
                }
                // Results from the activities just finished are delivered before the reused one
                // gets its new intent and resumes.
                handResults();
                task.newIntent(intent);
                // If the reused instance was the front it was only paused, so it just resumes;
                // otherwise it had been stopped and is restarted first.
                front = task == previous ? task.resume() : task.restart().resume();
            } else {
                // setup() takes the new activity through create, start and resume and makes it
                // visible.
                front = Robolectric.buildActivity(cls, intent).setup();
                controllers.add(front);
                started.add(front.get());
            }
            // The old front is only stopped when another screen took its place, and destroyed only
            // if it was finishing.
            if (previous != null && previous != front) {
                previous.stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            }
            return front.get();
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // Both checked exceptions come from a bad component in the intent and are rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The live instance of cls if its manifest launch mode is singleTask, else null. */
    private ActivityController<? extends Activity> liveSingleTask(Intent intent, Class<? extends Activity> cls)
            throws PackageManager.NameNotFoundException {
        // The launch mode comes from the manifest's activity info, so other launch modes always
        // build a new instance.
        if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (ActivityController<? extends Activity> c : controllers) {
                // The earliest live instance of that class in creation order is the one reused.
                if (c.get().getClass() == cls && !c.get().isFinishing()) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Hands each finished activity's result to the activity that started it for a result. */
    private void handResults() {
        // Iterates over a copy of the keys, because delivered entries are removed inside the loop.
        for (Activity done : new ArrayList<>(askedBy.keySet())) {
            if (done.isFinishing()) {
                // Passes the result to the asker and drops the pair; the finished activity's own
                // start intent lets the shadow match the result to its pending request.
                shadowOf(askedBy.remove(done)).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
            }
        }
    }

    /** Closes every screen still alive, so none keeps listening after a test. */
    public void close() {
        // The front is paused and stopped first, so its destroy follows the normal order.
        if (front != null && !front.get().isDestroyed()) {
            front.pause().stop();
        }
        for (ActivityController<? extends Activity> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
    }

    /** The newest activity that is not finishing. */
    public Activity current() {
        // Scans from the newest: with [A, B, C] and C finishing, the result is B; if all are
        // finishing, it is null.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).isFinishing()) {
                return started.get(i);
            }
        }
        return null;
    }

    /** Runs the main looper for ms of real time, starting what the app starts. */
    public void run(long ms) throws InterruptedException {
        // Counts real time, so replies from the backend thread can arrive while the loop runs.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs until the current activity is of the given class, or fails after timeoutMs. */
    public <T extends Activity> T runUntil(Class<T> cls, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            // Checked after every step, so a screen that appears and finishes between checks can
            // be missed.
            if (cls.isInstance(current())) {
                return cls.cast(current());
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " within " + timeoutMs + " ms; at " + current());
    }

    private void step() throws InterruptedException {
        // Each step advances the looper clock by 50 ms and then sleeps 20 ms of real time, so that
        // other threads can post their work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(20);
        Intent next;
        // Drains every start queued since the last step, including starts made by the screens this
        // loop itself opens.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult asked;
            do { // the list of starts with their request codes also holds those a test took itself,
                // and a start from another thread may not be in it yet
                asked = shadowOf(app).getNextStartedActivityForResult();
            } while (asked == null || asked.intent != next);
            // Intents with no component or one from another package are consumed but never hosted.
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                // The asker is taken before start() changes the front.
                Activity asker = front == null ? null : front.get();
                Activity opened = start(next);
                // A request code of zero or more marks a start for a result; the check against
                // opened excludes the case where a singleTask start brought the asker itself back.
                if (asked.requestCode >= 0 && asker != null && opened != asker) {
                    askedBy.put(opened, asker);
                }
            }
        }
        handResults();
    }

    /** Pages through the guide to its last page and taps it, as a user does. */
    public void finishGuide(Activity guide) throws InterruptedException {
        ViewPager pager = find(guide.getWindow().getDecorView(), ViewPager.class);
        // Jumps to the last page without animation, then gives it 200 ms to lay out before its
        // children are searched.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        run(200);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Taps every child page that has a click listener, so the guide's closing action runs
            // whichever page carries it.
            if (pager.getChildAt(i).hasOnClickListeners()) {
                pager.getChildAt(i).performClick();
            }
        }
    }

    /** The first view of the given class in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> cls) {
        // Depth-first search that checks a view before its children and returns the first match.
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown on the current screen, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not shown or has no visible area is skipped together with its whole
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public File screensDir() {
        // Relative to the working directory, and created if it is missing.
        File dir = new File("target/screens");
        dir.mkdirs();
        return dir;
    }

    /**
     * The single instance that serve() delivers to; it is created by the first matching intent and
     * kept for later calls.
     */
    private org.robolectric.android.controller.ServiceController<? extends android.app.Service> served;

    /**
     * Delivers the intents the app started services of the given class with to one instance of
     * it, created by the first, as Android does for a started service; other started intents are
     * dropped.
     */
    public void serve(Class<? extends android.app.Service> cls) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other service classes are consumed here and never delivered.
            if (cls.getName().equals(next.getComponent().getClassName())) {
                if (served == null) {
                    served = Robolectric.buildService(cls, next).create();
                }
                // Every delivery passes flags 0 and start id 1.
                served.withIntent(next).startCommand(0, 1);
            }
        }
    }

    /**
     * Stops the VPN as the disconnect does: the stop action reaches OpenVPNService, which tells
     * the tunnel service to end the tunnel program, so none outlives the test.
     */
    public void stopVpn() {
        // Builds a new OpenVPNService instance for the stop action rather than reusing one started
        // earlier.
        Robolectric.buildService(cc.garmenix.yunfan.core.OpenVPNService.class,
                new Intent(app, cc.garmenix.yunfan.core.OpenVPNService.class).setAction("STOP_SERVICE"))
                .create().startCommand(0, 1);
    }
}
