/*
 * Tests the service that animates home-screen widget GIFs, running one thread per widget. Each
 * test writes a tiny in-memory GIF to a widget's file, starts the service, and pumps the main
 * looper with until while frame threads post updates. It then reads the centre pixel of the
 * widget's image. HostShadow makes partial widget updates land on the host view, which is what
 * colour reads. The started list and the service's static click fields are shared across tests, so
 * stopThreads runs both before and after each test to join old threads and reset them.
 */
package code.devil.gifhomewidget.services;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import code.devil.gifhomewidget.R;
import code.devil.gifhomewidget.widget.Gifhomewidget;
import code.devil.gifhomewidget.widget.GifhomewidgetConfigureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GifhomeWidgetServiceTest.HostShadow.class)
public class GifhomeWidgetServiceTest {

    /** Robolectric drops partial updates (no widget service); the host merges them as Android does. */
    @Implements(AppWidgetManager.class)
    public static class HostShadow extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
            View view = getViewFor(id);
            if (view != null) views.reapply(RuntimeEnvironment.getApplication(), view);
        }
    }

    /**
     * It is static so stopThreads can reach every service a test created and join its threads.
     */
    public static final List<GifhomeWidgetService> started = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();

    /** A 4x4 GIF, one solid frame per colour, each shown delay/100 s (0: no delay block at all). */
    public static byte[] gif(int delay, int... rgb) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[]{'G', 'I', 'F', '8', '9', 'a', 4, 0, 4, 0, (byte) 0xF1, 0, 0});
        // Writes a four-entry colour table of 12 bytes. Entry i/3 takes colour rgb[i/3], shifted
        // right by 16, 8 and then 0 to give its red, green and blue bytes, and unused entries are
        // zero.
        for (int i = 0; i < 12; i++) o.write(i / 3 < rgb.length ? rgb[i / 3] >> (16 - i % 3 * 8) : 0);
        for (int f = 0; f < rgb.length; f++) {
            // With delay 0 the frame gets no delay block, which is how a still GIF with no frame
            // delay is made.
            if (delay > 0) o.writeBytes(new byte[]{0x21, (byte) 0xF9, 4, 0, (byte) delay, 0, 0, 0});
            o.writeBytes(new byte[]{0x2C, 0, 0, 0, 0, 4, 0, 4, 0, 0, 2, 13});
            byte[] d = new byte[13]; // (clear, pixel) x16 then end, 3 bits a code
            // The 33 codes of 3 bits each take 99 bits, which fits the 13 bytes (104 bits).
            for (int k = 0, p = 0; k <= 32; k++) {
                // Odd steps emit f, so frame f paints palette entry f, which holds rgb[f].
                int code = k == 32 ? 5 : k % 2 == 0 ? 4 : f;
                for (int b = 0; b < 3; b++, p++) if ((code >> b & 1) != 0) d[p >> 3] |= 1 << (p & 7);
            }
            o.writeBytes(d);
            o.write(0);
        }
        o.write(0x3B);
        return o.toByteArray();
    }

    public static View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
    }

    /** The RGB at the centre of the widget's image. */
    public static int colour(int id) {
        Bitmap b = ((BitmapDrawable) ((ImageView) widget(id).findViewById(R.id.Image_View)).getDrawable()).getBitmap();
        // Masking drops the alpha byte so the value compares directly with R_, G_ and B_.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF;
    }

    /** Runs the main looper while frame threads post to it, until the condition holds (6 s at most). */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // 600 passes of 10 ms bound the wait at about 6 s.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            for (int k = 0; !main.isIdle(); k++) {
                // A single drain that needs more than 1000 tasks fails the test, which catches
                // frame threads that post faster than the looper can run.
                assertTrue("frame posts flood the main looper", k < 1000);
                main.runOneTask();
            }
        }
        // The condition is checked once more so the caller gets the final state even after a
        // timeout.
        return condition.getAsBoolean();
    }

    public static GifhomeWidgetService start(Intent intent) {
        // create is followed by startCommand with flags 0 and startId 1. The service is recorded
        // so stopThreads can join its threads afterwards.
        started.add(Robolectric.buildService(GifhomeWidgetService.class, intent).create().startCommand(0, 1).get());
        return started.get(started.size() - 1);
    }

    int place(int delay, int... rgb) throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Gifhomewidget.class, R.layout.gifhomewidget);
        // place with no colours writes no file, leaving the widget without a GIF.
        if (rgb.length > 0) Files.write(stored(id).toPath(), gif(delay, rgb));
        return id;
    }

    File stored(int id) {
        return new File(app.getFilesDir(), "gifhomeimage-widget-" + id + ".gif");
    }

    Intent action(String action) {
        return new Intent(app, GifhomeWidgetService.class).setAction(action);
    }

    @Before
    @After
    public void stopThreads() throws InterruptedException {
        for (GifhomeWidgetService s : started) {
            // threads can be null, for example when the service stopped itself without creating
            // any threads.
            if (s.threads != null) for (Thread t : s.threads.values()) {
                t.interrupt(); // without holding s.lock, so paused threads can end too
                t.join(1000);
            }
        }
        started.clear();
        // These statics would otherwise carry one test's tap state into the next.
        GifhomeWidgetService.clickLevel = 0;
        GifhomeWidgetService.clickedWidgetId = 0;
        GifhomeWidgetService.clicksRemaining = 0;
    }

    /** Idles the main looper; while that is stuck, a watchdog interrupts the main thread every 2 s. */
    static boolean idleUnstuck() throws InterruptedException {
        Thread main = Thread.currentThread();
        boolean[] stuck = {false};
        Thread dog = new Thread(() -> {
            try {
                // Each pass sleeps 2 s, marks the loop as stuck, then interrupts the main thread;
                // an interrupt ends the watchdog.
                for (; ; main.interrupt()) {
                    Thread.sleep(2000);
                    stuck[0] = true;
                }
            } catch (InterruptedException e) {
            }
        });
        dog.start();
        ShadowLooper.idleMainLooper();
        dog.interrupt();
        dog.join();
        // Clears any interrupt the watchdog left on the main thread, so the test's later sleeps
        // and joins don't throw.
        Thread.interrupted();
        // The result is true only if idling finished before the first 2 s tick.
        return !stuck[0];
    }

    static final int R_ = 0xFF0000, G_ = 0x00FF00, B_ = 0x0000FF;

    @Test
    public void startRunsInForegroundWithAThreadPerWidgetAndTheMascotForNoGif() throws Exception {
        // With no widgets placed, the service stops itself.
        assertTrue(shadowOf(start(action("23"))).isStoppedBySelf());
        int still = place(0, R_), without = place(0); // a still GIF with no frame delay, and none
        GifhomeWidgetService s = start(action("23"));
        assertFalse(shadowOf(s).isStoppedBySelf());
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertEquals(2, s.threads.size());
        assertTrue(s.threads.get(still).isAlive() && s.threads.get(without).isAlive());
        // The widget without a GIF must show centre colour 0xFF9900, and the still GIF must show
        // red.
        assertTrue(until(() -> colour(without) == 0xFF9900 && colour(still) == R_));
        long end = System.currentTimeMillis() + 300; // still pictures must not flood the main looper
        // Runs 300 ms more only so that until's flood check can fail on still images.
        until(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void reconfiguringOneWidgetStopsOnlyItsThread() throws Exception {
        int a = place(2, R_, G_, B_), b = place(2, R_, G_, B_);
        GifhomeWidgetService s = start(action("23"));
        Thread ta = s.threads.get(a), tb = s.threads.get(b);
        // Action "24" with widget a's id must end a's thread at once and leave b's running.
        s.onStartCommand(action("24").putExtra(EXTRA_APPWIDGET_ID, a), 0, 2);
        assertFalse(ta.isAlive());
        assertTrue(tb.isAlive());
        assertTrue(until(() -> colour(b) == B_));
    }

    @Test
    public void eachFrameStaysUpForItsOwnDelay() throws Exception {
        int id = place(0);
        byte[] gif = gif(10, R_, G_);
        // Index 63 is the second frame's delay byte. Header and table take 13 + 12 = 25 bytes, and
        // each frame with a delay takes 8 + 12 + 13 + 1 = 34 bytes. Within the delay block, the
        // delay is byte 4.
        gif[25 + 34 + 4] = 40; // the green frame's delay: 400 ms against red's 100 ms
        Files.write(stored(id).toPath(), gif);
        start(action("23"));
        assertTrue(until(() -> colour(id) == R_));
        int[] seen = new int[2];
        long end = System.currentTimeMillis() + 2000;
        // The incremented count is never negative, so this runs the full 2 s and counts the colour
        // seen on each pass. Green stays up 400 ms against red's 100 ms, so about four times as
        // many green samples are expected, and the test asks for more than twice.
        until(() -> ++seen[colour(id) == R_ ? 0 : 1] < 0 || System.currentTimeMillis() > end);
        assertTrue(Arrays.toString(seen), seen[1] > 2 * seen[0]);
    }

    static boolean all(GifhomeWidgetService s, boolean paused) {
        // A paused frame thread is in WAITING state; a running one must be alive but not WAITING.
        return s.threads.values().stream().allMatch(t -> t.isAlive() && (t.getState() == Thread.State.WAITING) == paused);
    }

    static void kill(Thread t) throws InterruptedException {
        t.interrupt();
        t.join(1000);
        assertFalse(t.isAlive());
    }

    @Test
    public void aRecreatedServiceListensOnce() {
        // After one service is destroyed and another created, only one SCREEN_ON receiver may
        // remain, so destroy must unregister it.
        Robolectric.buildService(GifhomeWidgetService.class).create().destroy();
        Robolectric.buildService(GifhomeWidgetService.class).create();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size());
    }

    @Test
    public void screenOffPausesScreenOnResumesAndDeadThreadsRestartAll() throws Exception {
        int a = place(2, R_, G_, B_), b = place(2, R_, G_, B_);
        GifhomeWidgetService s = start(action("23"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(until(() -> all(s, true)));
        Thread old = s.threads.get(b);
        kill(s.threads.get(a)); // one dies while paused, then an update for several widgets comes
        // The check_and_run_gifs broadcast arrives while the screen is still off, so the restarted
        // threads must come up paused.
        app.sendBroadcast(new Intent("code.devil.gifhomewidget.check_and_run_gifs"));
        // idleUnstuck fails here if restarting while threads are paused blocks the main looper.
        assertTrue("restarting paused threads stalled", idleUnstuck());
        assertTrue(until(() -> s.threads.get(b) != old && all(s, true)));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(until(() -> all(s, false)));
        Thread dead = s.threads.get(b);
        kill(dead);
        // USER_PRESENT, like SCREEN_ON, must replace a dead thread and resume all threads.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(until(() -> s.threads.get(b) != dead && all(s, false)));
    }

    @Test
    public void tapsShowTheOverlayThatOpensConfigureHidesOnTapAndTimesOut() throws Exception {
        int id = place(2, R_, G_, B_);
        start(action("23"));
        View image = widget(id).findViewById(R.id.Image_View), overlay = widget(id).findViewById(R.id.widget_settings_layout);
        // The image's tap handler is set by a frame update, so the test waits for the first frame
        // before tapping.
        assertTrue(until(() -> colour(id) == R_)); // a frame set the image's tap
        image.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        widget(id).findViewById(R.id.widget_settings_icon).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        // The configure intent carries the widget id in its action, CLICKED_<id>.
        assertEquals("code.devil.gifhomewidget.CLICKED_" + id, open.getAction());
        assertEquals(GifhomewidgetConfigureActivity.class.getName(), open.getComponent().getClassName());
        overlay.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        image.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Left alone, the overlay must hide again within until's limit of about 6 s.
        assertTrue(until(() -> overlay.getVisibility() == View.INVISIBLE));
    }
}
