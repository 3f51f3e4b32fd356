/*
 * Base for the activity tests. Before each test it sends Robolectric's paused AsyncTasks to one
 * background thread, loads stubs/switch-data.txt into a SwitchServer on a free loopback port and
 * writes that address into the preferences the app reads. Tests move between screens with open,
 * next and resume, which keep one resumed activity in current, hold back tasks started while a
 * screen is built, and idle the main looper so posted results land. waitUntil is the common wait:
 * it idles the looper and polls until a condition holds or 15 s pass. After each test the client
 * singleton is reset by reflection, and the server and task thread are stopped, so no connection
 * or reader carries into the next test.
 */
package com.elvalio.itelswitchplus.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.messaging.ServerClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import switchstandin.SwitchServer;
import switchstandin.SwitchState;

import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the switch stand-in on a free loopback port, points the app at it through
 * the preferences its settings screen writes, and plays the system between screens (it builds each
 * activity the app starts and pauses the one it leaves).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SwitchTestBase {
    protected Application app;
    protected SwitchServer server;
    /**
     * Holds intents drained from the shadow application but not yet claimed by startedIntent, so a
     * later call can still find them.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * The controller of the screen treated as resumed; open and resume replace it, and the next
     * screen to open pauses it first.
     */
    protected ActivityController<? extends Activity> current;
    /** AsyncTasks run one after another, as on a device; those a screen starts while it is built wait until it is resumed. */
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();
    /**
     * Tasks queued while holding is true; open hands them to the task thread in order once setup
     * has finished.
     */
    private final List<Runnable> held = new ArrayList<>();
    private boolean holding;

    @Before
    public void startSwitch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every AsyncTask passes through this executor: while a screen is being built its tasks
        // are set aside, and otherwise they join the single task thread in order.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (holding) {
                held.add(task);
            } else {
                tasks.execute(task);
            }
        });
        // The data path is relative to the working directory the tests run in.
        startServer(Paths.get("stubs/switch-data.txt"));
    }

    /** Starts the stand-in with the given data and points the app's settings at it. */
    protected void startServer(Path data) throws Exception {
        server = new SwitchServer(SwitchState.load(data));
        // Port 0 lets the server pick a free port, and the port it returns is the one written to
        // the preferences.
        int port = server.start(0);
        // commit writes synchronously, so the address is in place before the app next connects.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ip", "127.0.0.1")
                .putString("port", String.valueOf(port)).commit();
        // Dropping the client makes the next request open a new connection, using the address just
        // saved.
        resetClient();
    }

    /** The stand-in's data with one line replaced, as a new data file. */
    protected Path dataWith(String line, String replacement) throws Exception {
        Path file = Files.createTempFile("switch-data", ".txt");
        // String.replace swaps every occurrence of the text; the shared data file itself is left
        // unchanged.
        Files.writeString(file, Files.readString(Paths.get("stubs/switch-data.txt")).replace(line, replacement));
        return file;
    }

    @After
    public void stopSwitch() throws Exception {
        // The reset runs first, so the reader thread has ended before the server stops.
        resetClient();
        // The reader's last post runs in this test, not in the next one's setup.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        // shutdown lets a queued or running task finish but accepts no new ones; each test
        // instance has its own executor.
        tasks.shutdown();
    }

    /** A new process: the client singleton and its socket are dropped, and its reader has ended. */
    private static void resetClient() throws Exception {
        // ServerClient keeps its singleton and socket in static fields and its reader thread in
        // the instance. The reader is read out before instance is cleared, because it could not be
        // joined afterwards.
        Field instance = ServerClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field readThread = ServerClient.class.getDeclaredField("readThread");
        readThread.setAccessible(true);
        Thread reader = instance.get(null) == null ? null : (Thread) readThread.get(instance.get(null));
        Field socket = ServerClient.class.getDeclaredField("socket");
        socket.setAccessible(true);
        // Closing the socket makes a read blocked on it throw, which lets the reader end; clearing
        // the fields alone would leave it blocked.
        if (socket.get(null) != null) {
            ((Socket) socket.get(null)).close();
        }
        socket.set(null, null);
        instance.set(null, null);
        if (reader != null) {
            // Waits up to 5 s; if the reader is still alive by then, the reset goes on anyway.
            reader.join(5000);
        }
    }

    protected void waitUntil(BooleanSupplier condition) {
        // Each pass idles the main looper first, so results posted by the task or reader threads
        // run before the check; the 10 ms sleep gives those threads time between passes.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last check after the deadline turns a timeout into a failed assertion rather than a
        // quiet return.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Does the action while an earlier request still holds the app's task thread, then waits for the
     * condition; the main thread must not stall meanwhile, as it would waiting on the network.
     */
    protected void answersWhileBusy(Runnable action, BooleanSupplier condition) {
        // A 2 s sleep queued first on the single task thread makes any request the action starts
        // wait behind it, so the screen must stay responsive while that request is pending.
        tasks.execute(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        long start = System.currentTimeMillis();
        action.run();
        // The action itself runs on the main thread, so its own time counts as a stall too.
        long longest = System.currentTimeMillis() - start;
        // The loop does not sleep between passes: it spins on idle and records the longest single
        // idle, which must stay under 1000 ms.
        for (long end = start + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            long idle = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            longest = Math.max(longest, System.currentTimeMillis() - idle);
        }
        assertTrue("timed out", condition.getAsBoolean());
        assertTrue("the screen stalled " + longest + " ms", longest < 1000);
    }

    protected void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next activity the app started for this class (or this action), once it has started one. */
    protected Intent startedIntent(String classOrAction) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Every pass drains all started intents into started, so intents for other classes
            // stay available to later calls.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(i);
            }
            for (Intent i : started) {
                // An intent matches on its action, as with ACTION_PICK or ACTION_MAIN, or on the
                // class name of its explicit component.
                if (classOrAction.equals(i.getAction())
                        || i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Removing the match means that a second call for the same class waits for a new start.
        started.remove(found[0]);
        return found[0];
    }

    /** The activity the app started next of this class, built; the one on screen is paused. */
    protected <T extends Activity> T next(Class<T> cls) {
        return open(cls, startedIntent(cls.getName()));
    }

    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        // The screen being left is paused, as the system would pause it, unless it has already
        // called finish.
        if (current != null && !current.get().isFinishing()) {
            current.pause();
        }
        // While holding is set, AsyncTasks started by the new screen's onCreate, onStart or
        // onResume are kept back, so their replies cannot arrive before setup has finished.
        holding = true;
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        holding = false;
        held.forEach(tasks::execute);
        held.clear();
        current = controller;
        // waitUntil with a true condition just idles the main looper once.
        waitUntil(() -> true);
        return controller.get();
    }

    /** Brings a paused screen back to the front. */
    protected <T extends Activity> T resume(ActivityController<T> controller) {
        // The current screen is paused before the other one comes back, so again only one is
        // resumed.
        current.pause();
        current = controller.resume();
        waitUntil(() -> true);
        return controller.get();
    }

    /** Logs in through the app's own login screen and returns the home screen. */
    protected HomeActivity login(String user, String password) {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        type(login, R.id.userid, user);
        type(login, R.id.password, password);
        click(login, R.id.submit_button);
        // Waits for HomeActivity to be started, so a failed login makes this time out.
        return next(HomeActivity.class);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String cell(Activity activity, int table, int row, int column) {
        return ((TextView) ((TableRow) ((TableLayout) activity.findViewById(table)).getChildAt(row)).getChildAt(column))
                .getText().toString();
    }

    /** Waits until the table holds its title row and this many rows. */
    protected void waitForRows(Activity activity, int table, int rows) {
        // The count includes the title row: 5 rows means 6 children.
        waitUntil(() -> ((TableLayout) activity.findViewById(table)).getChildCount() == rows + 1);
    }

    /** Whether the field shows the error background that a failed check gives it. */
    protected static boolean isRed(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The shadow records the resource a drawable was created from; the check is false when no
        // background is set.
        return view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.edittexterror;
    }

    protected void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    protected void click(View view) {
        // performClick returns false when the view has no click listener, which fails the test;
        // the looper is then idled once.
        assertTrue(view.performClick());
        waitUntil(() -> true);
    }

    /** Opens the system's contacts from the screen's phonebook button and returns the picker's intent. */
    protected Intent openPhonebook(Activity screen) {
        // Registers the provider under the contacts authority, and the permission grant lets the
        // screen read contacts.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(screen, R.id.phonebook_button);
        return startedIntent(Intent.ACTION_PICK);
    }

    /** Answers the picker with this contact. */
    protected static void pickContact(Activity screen, Intent picker, String contact) {
        // The URI's last segment becomes the _id that Contacts.query returns for the contact.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + contact)));
    }

    /** The system's contacts: contact 6 has three numbers, contact 7 two, contact 8 one. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Phone numbers are chosen only by the last character of the selection, so any id that
            // ends in neither 6 nor 7 gets only the first number.
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[] {"data1"});
                phones.addRow(new Object[] {"+8801711000009"});
                if (selection.endsWith("7") || selection.endsWith("6")) {
                    phones.addRow(new Object[] {"008801811000008"});
                }
                if (selection.endsWith("6")) {
                    phones.addRow(new Object[] {"+8801911000006"});
                }
                return phones;
            }
            // Any other URI returns one contact row, whose id is taken from the URI's last segment
            // and whose phone flag is 1.
            MatrixCursor contact = new MatrixCursor(new String[] {"_id", "has_phone_number", "display_name"});
            contact.addRow(new Object[] {uri.getLastPathSegment(), "1", "Ann"});
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
