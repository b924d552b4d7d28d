/*
 * Receives screen and widget broadcasts for the GIF widget service and drives its shared state.
 * Screen-on and user-present clear service.stopped under service.lock and wake the frame threads
 * waiting there. Screen-off only sets the flag, so the threads pause at their next check. The
 * settings show and hide actions set the click fields for one widget and refresh the widget views.
 * Finally, check-and-run, screen-on and user-present verify every widget thread and rebuild all of
 * them if any one is missing or dead.
 */
package app.gifs.service;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import code.devil.gifhomewidget.services.GifhomeWidgetService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ScreenStateReceiver extends BroadcastReceiver {

    public final GifhomeWidgetService service;

    public ScreenStateReceiver(final GifhomeWidgetService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // With a null intent there is no action to compare, so nothing is done.
        if (intent == null) {
            return;
        }
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) || Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            System.out.println("unlocked the screen");
            GifhomeWidgetService service = this.service;
            Objects.requireNonNull(service);
            System.out.println("trying to resume");
            // The flag must change under the same lock the frame threads wait on, so that
            // notifyAll wakes threads already blocked in wait.
            synchronized (service.lock) {
                service.stopped = false;
                service.lock.notifyAll();
                System.out.println("resumed process");
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            System.out.println("locked the screen");
            GifhomeWidgetService service = this.service;
            Objects.requireNonNull(service);
            System.out.println("trying to pause");
            // No notify is needed: running threads check stopped after each frame delay and then
            // block on the lock.
            synchronized (service.lock) {
                service.stopped = true;
                System.out.println("trying to pause");
            }
        } else if ("code.devil.gifhomewidget.display_settings_button".equals(intent.getAction())) {
            service.clickLevel = 1;
            service.clicksRemaining = 120;
            // Requires the intent to carry extras. A missing widget id falls back to
            // AppWidgetManager.INVALID_APPWIDGET_ID.
            service.clickedWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            System.out.println("Settings is displayed " + service.clickedWidgetId + " " + intent.getExtras().getString("widgetID", "0") + " action:" + intent.getAction());
            GifhomeWidgetService.refreshWidgetViews(this.service, context);
        } else if ("code.devil.gifhomewidget.hide_settings_button".equals(intent.getAction())) {
            System.out.println("Settings is hidden");
            service.clickLevel = 0;
            service.clicksRemaining = 0;
            service.clickedWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            GifhomeWidgetService.refreshWidgetViews(this.service, context);
        }
        // This is a separate if, not part of the chain above, so screen-on and user-present both
        // resume the threads and then run this health check.
        if ("code.devil.gifhomewidget.check_and_run_gifs".equals(intent.getAction()) || Intent.ACTION_SCREEN_ON.equals(intent.getAction()) || Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            GifhomeWidgetService service = this.service;
            Objects.requireNonNull(service);
            boolean isRunning = true;
            System.out.println("checking if service is isRunning()");
            // A null map means no threads were ever set up, so the widgets count as not running.
            // An empty map leaves isRunning true, so nothing is restarted.
            if (service.threads != null) {
                for (final Map.Entry<Integer, Thread> entry : service.threads.entrySet()) {
                    Thread t = entry.getValue();
                    System.out.println("checking if widget " + entry.getKey() + " has null thread");
                    // A null entry, an interrupted thread or a finished thread is enough to mark
                    // the whole set as not running.
                    if (t == null || t.isInterrupted() || !t.isAlive()) {
                        isRunning = false;
                        break;
                    }
                }
            } else {
                System.out.println("checking player is null");
                isRunning = false;
            }
            // Restart every widget thread as soon as one of them is missing or dead
            if (!isRunning) {
                System.out.println("checking Resetting the Gifs and running again");
                // All old threads are stopped before the four maps are replaced, so no old thread
                // keeps working against the new decoders, updaters or handlers.
                service.stopAllThreads();

                service.threads = new HashMap<>();
                service.decoders = new HashMap<>();
                service.updaters = new HashMap<>();
                service.handlers = new HashMap<>();
                service.startWidgetThreads();
            }
        }

    }

}
