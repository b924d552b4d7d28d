/*
 * Foreground service that animates a GIF on each placed home-screen widget. A normal start resets
 * its per-widget maps, posts an ongoing notification and calls startWidgetThreads. For each widget
 * ID, startWidgetThreads builds a decoder, a GifFrameUpdater and a Handler, then starts a thread
 * running WidgetFrameRunnable with this service and that ID. Each GifFrameUpdater run pushes one
 * decoded frame through a partial RemoteViews update. The static click fields are shared between
 * updater runs and refreshWidgetViews to show or hide the settings overlay, and stopWidgetThread
 * and stopAllThreads tear threads down under lock.
 */
package code.devil.gifhomewidget.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.gifs.service.ScreenStateReceiver;
import app.gifs.service.WidgetFrameRunnable;
import app.media.PrefsHelper;

import code.devil.gifhomewidget.R;
import code.devil.gifhomewidget.widget.Gifhomewidget;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class GifhomeWidgetService extends Service {


    /**
     * clickLevel 1 makes refreshWidgetViews show the overlay on clickedWidgetId;
     * refreshWidgetViews resets both to 0 afterwards.
     */
    public static volatile int clickLevel = 0;
    public static volatile int clickedWidgetId = 0;
    /**
     * Every GifFrameUpdater run lowers this shared counter until it reaches 0 and then hides the
     * overlay. Because all widgets' updaters decrement it, it runs out sooner when several widgets
     * animate.
     */
    public static volatile int clicksRemaining;

    /**
     * volatile so that a change made by one thread is seen by the others without locking.
     */
    public volatile boolean running = true;
    public volatile boolean stopped = false;

    /**
     * Monitor held by stopAllThreads and stopWidgetThread; stopWidgetThread waits on it in short
     * steps.
     */
    public Object lock = new Object();
    /**
     * Per-widget maps keyed by app widget ID; each normal start in onStartCommand replaces them
     * with empty maps.
     */
    public HashMap<Integer, Thread> threads;
    public HashMap<Integer, StandardGifDecoder> decoders;
    public HashMap<Integer, GifFrameUpdater> updaters;
    public HashMap<Integer, Handler> handlers;
    public ScreenStateReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Each run advances the decoder, puts the next frame into a fresh RemoteViews and sends it
     * with partiallyUpdateAppWidget, so the rest of the widget layout keeps its state. Once
     * stopWidgetThread clears decoder, run does nothing.
     */
    public static class GifFrameUpdater implements Runnable {

        public StandardGifDecoder decoder;
        public Context context;
        public int widgetId;

        public GifFrameUpdater(Context context, StandardGifDecoder decoder, int widgetId) {
            this.decoder = decoder;
            this.context = context;
            this.widgetId = widgetId;
        }

        @Override
        public void run() {
            try {
                if (null != decoder) {
                    decoder.advance();
                    Bitmap nextFrame = decoder.getNextFrame();
                    System.out.println("Runnign gif" + widgetId);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.gifhomewidget);
                    remoteViews.setImageViewBitmap(R.id.Image_View, nextFrame);
                    System.out.println("click event level:" + clickLevel + " clicked widget ID:" + clickedWidgetId + " widget id:" + widgetId);
                    // Hide the settings overlay once the countdown reaches zero
                    int clicksLeft = clicksRemaining == 0 ? clicksRemaining : --clicksRemaining;
                    if (clicksLeft == 0) {
                        remoteViews.setViewVisibility(R.id.widget_settings_layout, View.INVISIBLE);
                        clickLevel = 0;
                    }

                    int hideSettingsButton = this.widgetId;
                    Intent intent = new Intent("code.devil.gifhomewidget.display_settings_button");
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, hideSettingsButton);
                    // Using the widget ID as request code gives each widget its own PendingIntent,
                    // and FLAG_UPDATE_CURRENT replaces the extras of an existing one; a tap
                    // broadcasts display_settings_button, which the receiver registered in
                    // onCreate listens for.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, hideSettingsButton, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.Image_View, pendingIntent);
                    appWidgetManager.partiallyUpdateAppWidget(this.widgetId, remoteViews);
                }
            } catch (Exception e) {
                System.out.println("issue with playing the gif" + widgetId);
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates only clickedWidgetId. With clickLevel 1 it shows the overlay, makes the overlay
     * broadcast hide_settings_button and wires the settings icon to
     * PrefsHelper.getSettingsPendingIntent. Otherwise it hides the overlay and makes an image tap
     * broadcast display_settings_button. Both click fields reset to 0 at the end, so a second call
     * without a new click targets widget ID 0 and takes the hide branch.
     */
    public static void refreshWidgetViews(GifhomeWidgetService gifhomeWidgetService, Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.gifhomewidget);

        if (clickLevel == 1) {
            remoteViews.setViewVisibility(R.id.widget_settings_layout, View.VISIBLE);
            int hideSettingsButton = clickedWidgetId;
            Intent intent = new Intent("code.devil.gifhomewidget.hide_settings_button");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, hideSettingsButton);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, hideSettingsButton, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_settings_layout, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_settings_icon, PrefsHelper.getSettingsPendingIntent(context, clickedWidgetId));
        } else {
            remoteViews.setViewVisibility(R.id.widget_settings_layout, View.INVISIBLE);
            int widgetId = clickedWidgetId;
            Intent intent = new Intent("code.devil.gifhomewidget.display_settings_button");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.Image_View, pendingIntent);
        }

        appWidgetManager.partiallyUpdateAppWidget(clickedWidgetId, remoteViews);

        // reset the clicks
        clickedWidgetId=0;
        clickLevel=0;
    }

    /**
     * Stops any existing threads first, then looks up every placed instance of the Gifhomewidget
     * provider; if there are none, the service stops itself.
     */
    public final void startWidgetThreads() {
        stopAllThreads();
        running = true;
        Context context = getApplicationContext();
        ComponentName componentName = new ComponentName(context.getPackageName(), Gifhomewidget.class.getName());
        int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);

        if (widgetIds.length > 0) {
            for (int widgetId : widgetIds) {
                System.out.println("Creating new resources");
                // Decoder, updater and handler are reused when already present for the ID; only
                // the thread is new each time.
                if (!decoders.containsKey(widgetId) || decoders.get(widgetId) == null) {
                    GifBitmapProvider bitmapProvider = new GifBitmapProvider(new LruBitmapPool(4096L));
                    StandardGifDecoder gifDecoder = new StandardGifDecoder(bitmapProvider);
                    InputStream stream = PrefsHelper.openWidgetImage(this, widgetId);
                    // Fall back to the bundled image when the widget's GIF is missing or unreadable
                    int status = stream != null ? gifDecoder.read(PrefsHelper.readBytes(stream)) : 1;
                    if (status != 0) {
                        gifDecoder.read(PrefsHelper.readBytes(getResources().openRawResource(R.drawable.mascot)));
                    }
                    // Closed only after its bytes have been read into the decoder.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    decoders.put(widgetId, gifDecoder);
                    GifFrameUpdater updater = new GifFrameUpdater(this, gifDecoder, widgetId);
                    updaters.put(widgetId, updater);
                }
                if (handlers == null || !handlers.containsKey(widgetId) || handlers.get(widgetId) == null) {
                    // The no-argument Handler binds to the calling thread's looper, which here is
                    // the main thread that runs onStartCommand.
                    Handler handler = new Handler();
                    handlers.put(widgetId, handler);
                }
                System.gc();
                System.out.println("Creating new thread");
                // Each thread gets the service and its widget ID and is named after that ID.
                Thread thread = new Thread(new WidgetFrameRunnable(GifhomeWidgetService.this, widgetId));
                thread.setName("Widget " + widgetId);
                thread.start();
                threads.put(widgetId, thread);
            }
        } else {
            System.out.println("widget Id Not found");
            this.stopSelf();
        }
    }

    /**
     * Lowers the thread's priority, interrupts it, waits until it has died, then detaches its
     * updater and drops its decoder, handler and updater entries. The threads entry itself stays
     * in the map. If the ID has no thread or updater, the exception is printed and the cleanup
     * after that point is skipped.
     */
    public void stopWidgetThread(int widgetIdToStop) {
        try {
            synchronized (lock) {
                Thread thread = threads.get(widgetIdToStop);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.interrupt();
                while (thread.isAlive()) lock.wait(10); // unlike join, lets a paused thread take lock to end
                GifFrameUpdater updater = updaters.get(widgetIdToStop);
                // Clearing the updater's fields makes any later call to its run do nothing, since
                // run checks decoder for null.
                updater.widgetId=-1;
                updater.context=null;
                updater.decoder=null;
                updaters.remove(widgetIdToStop);
                handlers.remove(widgetIdToStop);
                decoders.remove(widgetIdToStop);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        System.out.println("on create called again");
        super.onCreate();
        // Register the receiver for screen and widget events.
        receiver = new ScreenStateReceiver(this);
        // Registered on the application context, so the receiver is not tied to this service's
        // context; onDestroy unregisters it there.
        Context applicationContext = getApplicationContext();
        // Unlock, screen-on and screen-off, and the three app actions all go to the one
        // ScreenStateReceiver built with this service.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction("code.devil.gifhomewidget.display_settings_button");
        intentFilter.addAction("code.devil.gifhomewidget.hide_settings_button");
        intentFilter.addAction("code.devil.gifhomewidget.check_and_run_gifs");
        applicationContext.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        getApplicationContext().unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * A null intent does nothing. Action "24" cancels this app's notifications on API 26 and above
     * and stops the thread for the widget ID in the extras, or 0 if absent. Any other action
     * restarts everything. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("service started again by android ");
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            System.out.println("intent action " + intent.getAction());
            if ("24".equals(intent.getAction())) {
                System.out.println("restart has been requested ");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getSystemService(NotificationManager.class).cancelAll();
                }
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    stopWidgetThread(extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
                }
            } else {
                System.out.println("Restarting the services");
                stopAllThreads();
                // Fresh maps discard decoders and updaters from earlier runs, so
                // startWidgetThreads rebuilds all of them.
                threads = new HashMap<>();
                decoders = new HashMap<>();
                updaters = new HashMap<>();
                handlers = new HashMap<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Notification channels are needed from API 26; creating one again with the
                    // same ID does not add a second channel.
                    NotificationChannel serviceChannel = new NotificationChannel(
                            "ForegroundServiceChannelGIF",
                            "ForegroundServiceChannelGIF",
                            NotificationManager.IMPORTANCE_DEFAULT
                    );
                    NotificationManager manager = getSystemService(NotificationManager.class);
                    manager.createNotificationChannel(serviceChannel);
                    manager.getNotificationChannel("ForegroundServiceChannelGIF");
                }


                //Notification
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "ForegroundServiceChannelGIF");
                notificationBuilder.setContentTitle("GIF HOME WIDGET");
                notificationBuilder.setContentText("cool gifs are running");
                notificationBuilder.setSmallIcon(R.drawable.appwidget_preview);
                Notification notification = notificationBuilder.build();
                // Notification ID 1 keeps a single ongoing notification shown while the service
                // runs in the foreground.
                startForeground(1, notification);

                startWidgetThreads();
            }

        }
        return START_NOT_STICKY;
    }

    /**
     * Holds lock across all the stops; stopWidgetThread takes the same monitor again, which Java
     * allows for the thread that already owns it. When threads is null, as on the first start, it
     * only clears running.
     */
    public final void stopAllThreads() {
        synchronized (lock) {
            running = false;
            if (threads != null) {
                for (Map.Entry<Integer, Thread> entry : threads.entrySet()) {
                    stopWidgetThread(entry.getKey());
                }
            }
        }
    }

}
