/*
 * Tests both the Tenor and Giphy picker screens against a local HTTP server that serves 62
 * generated GIFs, with both pickers' API URL prefs pointed at it. Each test loops over both picker
 * classes and covers trending, search, paging, the resolution switch, offline retry and the
 * handoff to the configure screen. The helpers share one waiting scheme: open and search end in
 * settled, which polls the main looper through await until the progress bar is hidden. The shown
 * and click helpers then read the grid's adapter items and the activity's result intent.
 */
package code.devil.gifhomewidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import app.gifs.GifAdapter;
import app.gifs.core.GifItem;
import app.media.PrefsHelper;
import code.devil.gifhomewidget.widget.GifhomewidgetConfigureActivity;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Tenor and Giphy pickers against stubs/server/GifServiceStandIn; each test runs both pickers. */
@RunWith(RobolectricTestRunner.class)
public class GifPickersTest {
    static final List<Class<? extends Activity>> PICKERS = List.of(TenorActivity.class, GiphyActivity.class);
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final List<String> names = new ArrayList<>(); // the catalogue, sorted: cat-00..02, dog-00..58
    HttpServer server;
    File dir;
    String files;

    @Before
    public void startServer() throws Exception {
        dir = tmp.newFolder();
        // Each image is one pixel wider than the one before, so no two files have the same bytes;
        // the byte comparison in the configure test depends on that.
        for (int i = 0; i < 62; i++) {
            String name = String.format("%s-%02d.gif", i < 3 ? "cat" : "dog", i < 3 ? i : i - 3);
            ImageIO.write(new BufferedImage(4 + i, 3, BufferedImage.TYPE_INT_RGB), "gif", new File(dir, name));
            names.add(name);
        }
        // GifServiceStandIn is loaded by name and its static start(File, int) is called on the
        // folder. The real port is read back from the server's address on the next line.
        server = (HttpServer) Class.forName("GifServiceStandIn").getMethod("start", File.class, int.class).invoke(null, dir, 0);
        String api = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
        files = api.replace("/v1/", "/files/");
        PrefsHelper.putValue(RuntimeEnvironment.getApplication(), "TENOR_API_URL", api);
        PrefsHelper.putValue(RuntimeEnvironment.getApplication(), "GIPHY_API_URL", api);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass idles the main looper first, so posted callbacks run before the check. Passes
        // repeat every 20 ms until the 10 000 ms deadline, and then the test fails.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** Waits until the activity's progress bar is hidden, i.e. no request is pending. */
    static <A extends Activity> A settled(A a) throws InterruptedException {
        await(() -> a.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return a;
    }

    static Activity open(Class<? extends Activity> type, Intent intent) throws InterruptedException {
        // setup runs the full create/start/resume sequence, so the first fetch is already pending
        // when settled starts polling.
        return settled(Robolectric.buildActivity(type, intent).setup().get());
    }

    static RecyclerView grid(Activity a) {
        return a.findViewById(R.id.gifSearchView);
    }

    static List<GifItem> items(Activity a) {
        return ((GifAdapter) grid(a).getAdapter()).items;
    }

    /** The file names of the GIF cells, ad cells left out. */
    List<String> shown(Activity a) {
        List<String> out = new ArrayList<>();
        // Cells with viewType 0 are the ad cells, so they are skipped.
        for (GifItem item : items(a)) if (item.viewType != 0) out.add(item.gifUrl.substring(files.length()));
        return out;
    }

    static void search(Activity a, String text) throws InterruptedException {
        ((EditText) a.findViewById(R.id.search_text)).setText(text);
        a.findViewById(R.id.search_icon).performClick();
        settled(a);
    }

    /** Clicks the GIF cell at this grid position and answers the URL the picker returned. */
    static String click(Activity a, int position) {
        RecyclerView grid = grid(a);
        // Scrolling and then idling lays the target position out. Without that,
        // findViewHolderForAdapterPosition can return null for an off-screen position.
        grid.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Both pickers return the URL under the same extra key, "TENOR_IMAGE_PICK".
        return shadow.getResultIntent().getStringExtra("TENOR_IMAGE_PICK");
    }

    static Intent picker(Class<? extends Activity> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void opensOnTrendingWithAnAdCellEvery25AndAClickReturnsThatGif() throws Exception {
        for (Class<? extends Activity> type : PICKERS) {
            Activity a = open(type, picker(type));
            List<GifItem> items = items(a);
            // The first page holds the first 50 catalogue names in order.
            assertEquals(names.subList(0, 50), shown(a));
            // Ads sit at positions 24, 49 and so on.
            for (int i = 0; i < items.size(); i++) assertEquals(type + " cell " + i, i % 25 == 24 ? 0 : 1, items.get(i).viewType);
            // Position 29 maps to name 28 because of the ad cell: positions 0..23 hold names
            // 0..23, 24 is an ad, and 25..29 hold names 24..28.
            assertEquals(files + names.get(28), click(a, 29));
        }
    }

    @Test
    public void searchReplacesTheGridWithTheMatches() throws Exception {
        for (Class<? extends Activity> type : PICKERS) {
            Activity a = open(type, picker(type));
            search(a, "cat");
            assertEquals(type.getName(), names.subList(0, 3), shown(a));
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndStopsAtTheLast() throws Exception {
        for (Class<? extends Activity> type : PICKERS) {
            Activity a = open(type, picker(type));
            // A scroll far past the end triggers the next-page load. Once it settles, all 62 names
            // must be present.
            grid(a).scrollBy(0, 1_000_000);
            settled(a);
            assertEquals(type.getName(), names, shown(a));
            // A second scroll past the last page must not start a request. Instead it shows the
            // toast and leaves the list unchanged.
            grid(a).scrollBy(0, 1_000_000);
            assertNotEquals(View.VISIBLE, a.findViewById(R.id.progressBar).getVisibility());
            assertEquals("No more images to load", ShadowToast.getTextOfLatestToast());
            assertEquals(names, shown(settled(a)));
        }
    }

    @Test
    public void resolutionSwitchIsKeptAcrossStarts() throws Exception {
        for (Class<? extends Activity> type : PICKERS) {
            Switch toggle = open(type, picker(type)).findViewById(R.id.low_high_res_switch);
            boolean was = toggle.isChecked();
            toggle.performClick();
            // A fresh instance must read back the toggled value, so the switch state has to be
            // persisted between starts.
            Switch next = open(type, picker(type)).findViewById(R.id.low_high_res_switch);
            assertEquals(type.getName(), !was, next.isChecked());
        }
    }

    @Test
    public void leavingWhileTheFetchRunsIgnoresItsResult() throws Exception {
        // The activity is destroyed before its first fetch returns. The test then only needs
        // settled to finish without timing out and without an exception from the late result.
        for (Class<? extends Activity> type : PICKERS) settled(Robolectric.buildActivity(type, picker(type)).create().destroy().get());
    }

    @Test
    public void offlineShowsNoNetworkAndTryAgainReloads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the offline phase.
        NetworkInfo network = cm.getActiveNetworkInfo();
        for (Class<? extends Activity> type : PICKERS) {
            // A null active network makes the picker treat the device as offline on its next open.
            shadowOf(cm).setActiveNetworkInfo(null);
            Activity a = open(type, picker(type));
            assertEquals(type.getName(), View.VISIBLE, a.findViewById(R.id.no_network).getVisibility());
            assertEquals(View.INVISIBLE, grid(a).getVisibility());
            shadowOf(cm).setActiveNetworkInfo(network);
            a.findViewById(R.id.try_again).performClick();
            settled(a);
            assertEquals(View.INVISIBLE, a.findViewById(R.id.no_network).getVisibility());
            assertEquals(View.VISIBLE, grid(a).getVisibility());
            assertEquals(names.subList(0, 50), shown(a));
        }
    }

    @Test
    public void searchWithoutMatchShowsNoData() throws Exception {
        for (Class<? extends Activity> type : PICKERS) {
            Activity a = open(type, picker(type));
            search(a, "zebra");
            assertEquals(type.getName(), View.VISIBLE, a.findViewById(R.id.no_data).getVisibility());
            assertEquals(List.of(), items(a));
        }
    }

    @Test
    public void pickedGifIsDownloadedPreviewedAndStoredOnConfirm() throws Exception {
        // Widget id 7 decides the file name checked at the end.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        GifhomewidgetConfigureActivity c = Robolectric.buildActivity(GifhomewidgetConfigureActivity.class, configure).setup().get();
        ShadowLooper.idleMainLooper();
        c.findViewById(R.id.giffy_button).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(c).getNextStartedActivityForResult();
        // The configure screen launches Giphy with request code 3.
        assertEquals(3, started.requestCode);
        assertEquals(GiphyActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity p = open(GiphyActivity.class, started.intent);
        click(p, 2);
        // The picker's own result intent is fed back into the configure screen, as the system
        // would do.
        shadowOf(c).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        settled(c);
        byte[] gif = Files.readAllBytes(new File(dir, names.get(2)).toPath());
        // The downloaded bytes must equal the served file exactly; this is the third catalogue
        // file, cat-02.
        assertArrayEquals(gif, c.imageBytes);
        ImageView preview = c.findViewById(R.id.image_preview);
        await(() -> preview.getDrawable() instanceof GifDrawable
                && ByteBuffer.wrap(gif).equals(((GifDrawable) preview.getDrawable()).getBuffer().duplicate().rewind()));
        // Confirming writes the bytes to the per-widget file, gifhomeimage-widget-<id>.gif.
        c.onConfirmClicked(null);
        assertArrayEquals(gif, Files.readAllBytes(new File(c.getFilesDir(), "gifhomeimage-widget-7.gif").toPath()));
    }
}
