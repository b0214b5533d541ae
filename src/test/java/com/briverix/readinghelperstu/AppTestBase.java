package com.briverix.readinghelperstu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briverix.readinghelperstu.activity.StuMainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

/** Starts the school server replacement once and runs the app's screens the way the app joins them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static SchoolServer server;
    private static HttpServer plain;
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        if (plain != null) {
            plain.stop(0);
            plain = null;
        }
        if (server == null) {
            server = new SchoolServer(SchoolServer.PORT);
            server.start();
        }
        server.load(SchoolServer.defaultData());
        forgetLastLoginTap();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CONTROLLERS.clear();
        // The device's side: audio files play for 3 s, and the microphone gives a tone in real time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long samples;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i + 1 < sizeInBytes; i += 2, samples++) {
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / record.getSampleRate()));
                    audioData[offsetInBytes + i] = (byte) sample;
                    audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
                }
                try {
                    Thread.sleep(sizeInBytes * 1000L / 2 / record.getSampleRate());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }

    /** The login screen ignores a tap within 2 s of the last one, across screens; tests start afresh. */
    private static void forgetLastLoginTap() {
        try {
            Field lastClickTime = LoginActivity.Utils.class.getDeclaredField("lastClickTime");
            lastClickTime.setAccessible(true);
            lastClickTime.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static SchoolServer server() {
        return server;
    }

    /**
     * Until the test ends, a plain server on the replacement's port gives every request this answer.
     * Returns the requests it gets as they come, each as its address, a new line and its body.
     */
    protected static List<String> answerAll(String answer) throws IOException {
        server.stop();
        server = null;
        List<String> requests = new CopyOnWriteArrayList<>();
        plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), SchoolServer.PORT), 0);
        plain.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        return requests;
    }

    /** Runs the main looper until the condition holds; the app's requests answer on other threads. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Gives a request that should not have been sent the time to be answered. */
    protected static void settle() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the manifest names as launcher, as the host does. */
    protected static LoginActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity in the manifest", intent);
        LoginActivity login = (LoginActivity) start(intent);
        idleUntil(() -> ((Spinner) login.findViewById(R.id.et_school)).getCount() > 0);
        return login;
    }

    /** Starts the activity the intent names and takes it through create, start and resume. */
    protected static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Takes the screen through pause and resume, as when the pupil comes back to it. */
    protected static void pauseAndResume(Activity activity) {
        CONTROLLERS.get(activity).pause().resume();
    }

    /** Leaves the screen the way the host ends it: pause, stop, destroy. */
    protected static void destroy(Activity activity) {
        CONTROLLERS.remove(activity).pause().stop().destroy();
    }

    /** The row view that the list shows at position, laid out as on a screen. */
    protected static View row(ListView list, int position) {
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        layOut(list.getRootView());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Lays the screen out as a 1080 x 1920 display does. */
    protected static void layOut(View screen) {
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Starts the activity that from asked for, after checking its class. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return (T) start(intent);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Logs in through the login screen and opens the home screen. */
    protected static StuMainActivity logIn(String name, String password) {
        forgetLastLoginTap();
        LoginActivity login = launch();
        type(login, R.id.et_username, name);
        type(login, R.id.et_userpwd, password);
        click(login, R.id.btn_login);
        idleUntil(login::isFinishing);
        return next(login, StuMainActivity.class);
    }

    /** Taps a button of the latest dialog and lets its handler run. */
    protected static void clickDialogButton(int which) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app has shown this toast; answers of other requests may come after it. */
    protected static void idleUntilToast(String text) {
        idleUntil(() -> ShadowToast.showedToast(text));
    }

    /** Logs in, opens a practice list from home, picks one of its tabs and opens the tab's first work. */
    protected static <T extends Activity> T openWork(int entry, Class<? extends Activity> listScreen, int tab, int listId,
                                                     Class<T> screen) {
        StuMainActivity home = logIn("xiaoming", "123456");
        click(home, entry);
        Activity list = next(home, listScreen);
        click(list, tab);
        ListView listView = list.findViewById(listId);
        listView.performItemClick(row(listView, 0), 0, 0);
        return next(list, screen);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
