package code.devil.gifhomewidget.widget;

import static android.appwidget.AppWidgetManager.*;
import static code.devil.gifhomewidget.services.GifhomeWidgetServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import code.devil.gifhomewidget.R;
import code.devil.gifhomewidget.services.GifhomeWidgetService;
import code.devil.gifhomewidget.services.GifhomeWidgetServiceTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GifhomeWidgetServiceTest.HostShadow.class)
public class GifhomewidgetTest {

    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @After
    public void stop() throws InterruptedException {
        new GifhomeWidgetServiceTest().stopThreads();
    }

    Intent lastStartedService() {
        Intent last = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) last = next;
        return last;
    }

    void toProvider(String action, String key, Object value) {
        Intent intent = new Intent(action).setComponent(new ComponentName(app, Gifhomewidget.class));
        if (value instanceof int[]) intent.putExtra(key, (int[]) value);
        else intent.putExtra(key, (int) value).putExtra(EXTRA_APPWIDGET_OPTIONS, new Bundle());
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void placingAWidgetStoresItsGifAndTheRestartedServiceAnimatesIt() throws Exception {
        int id = shadowOf(manager).createWidget(Gifhomewidget.class, R.layout.gifhomewidget);
        Intent configure = new Intent(ACTION_APPWIDGET_CONFIGURE).putExtra(EXTRA_APPWIDGET_ID, id);
        GifhomewidgetConfigureActivity activity = Robolectric.buildActivity(GifhomewidgetConfigureActivity.class, configure).setup().get();
        lastStartedService();
        byte[] picked = gif(2, 0xFF0000, 0x00FF00, 0x0000FF);
        activity.onBytesResult(picked);
        activity.onConfirmClicked(null);
        assertArrayEquals(picked, Files.readAllBytes(new File(app.getFilesDir(), "gifhomeimage-widget-" + id + ".gif").toPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, 0));
        Intent restart = lastStartedService();
        assertEquals(GifhomeWidgetService.class.getName(), restart.getComponent().getClassName());
        start(restart);
        assertTrue(until(() -> colour(id) == 0xFF0000));
        assertTrue(until(() -> colour(id) == 0x00FF00));
    }

    @Test
    public void withNoWidgetLeftNoServiceStarts() {
        toProvider(ACTION_APPWIDGET_DISABLED, EXTRA_APPWIDGET_ID, 0);
        assertNull(lastStartedService());
    }

    @Test
    public void providerUpdatesStartsServiceForgetsDeletedAndReappliesClickOnResize() throws Exception {
        int[] ids = shadowOf(manager).createWidgets(Gifhomewidget.class, R.layout.gifhomewidget, 2);
        lastStartedService();
        shadowOf(app).clearBroadcastIntents();
        toProvider(ACTION_APPWIDGET_UPDATE, EXTRA_APPWIDGET_IDS, new int[]{ids[0]});
        assertEquals("23", lastStartedService().getAction());
        toProvider(ACTION_APPWIDGET_UPDATE, EXTRA_APPWIDGET_IDS, ids);
        assertNull(lastStartedService());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "code.devil.gifhomewidget.check_and_run_gifs".equals(i.getAction())));

        widget(ids[1]).findViewById(R.id.Image_View).setOnClickListener(null);
        toProvider(ACTION_APPWIDGET_OPTIONS_CHANGED, EXTRA_APPWIDGET_ID, ids[1]);
        assertEquals(GifhomeWidgetService.class.getName(), lastStartedService().getComponent().getClassName());
        widget(ids[1]).findViewById(R.id.Image_View).performClick();
        assertEquals("code.devil.gifhomewidget.CLICKED_" + ids[1], shadowOf(app).getNextStartedActivity().getAction());

        SharedPreferences prefs = app.getSharedPreferences(Gifhomewidget.class.getName(), 0);
        prefs.edit().putString("appwidget_" + ids[0], "a").putString("appwidget_" + ids[1], "b").commit();
        toProvider(ACTION_APPWIDGET_DELETED, EXTRA_APPWIDGET_ID, ids[0]);
        assertFalse(prefs.contains("appwidget_" + ids[0]));
        assertTrue(prefs.contains("appwidget_" + ids[1]));
    }
}
