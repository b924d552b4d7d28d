/*
 * Responds to home-screen widget events for the GIF widget and keeps its click handler and
 * background service in place. onUpdate and onAppWidgetOptionsChanged both go through
 * updateWidget, which attaches the settings PendingIntent to the image view by a partial update.
 * onReceive runs the normal provider dispatch first. For update broadcasts it then either
 * refreshes through PrefsHelper or sends a custom broadcast. For any other broadcast it checks
 * whether GifhomeWidgetService is running and refreshes if not while widgets remain. onDeleted
 * drops the per-widget preference entries.
 */
package code.devil.gifhomewidget.widget;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.media.PrefsHelper;

import code.devil.gifhomewidget.R;
import code.devil.gifhomewidget.services.GifhomeWidgetService;

/**
 * Implementation of App Widget functionality.
 */
public class Gifhomewidget extends AppWidgetProvider {


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        System.out.println("on delete Called");
        try {

            // Each id has its own key "appwidget_<id>", so deleting id 5 removes "appwidget_5"
            // from the preferences file named after this class; apply writes asynchronously.
            for (int appWidgetId : appWidgetIds) {
                SharedPreferences.Editor editor = context.getSharedPreferences(Gifhomewidget.class.getName(), Context.MODE_PRIVATE).edit();
                editor.remove("appwidget_" + appWidgetId);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatch runs onUpdate, onDeleted and the other callbacks first, so the
        // handling below always comes after them.
        super.onReceive(context, intent);
        System.out.println("widget onReceive" + intent.getAction());
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            System.out.println("No of updated widgets " + appWidgetIds.length);
            // Exactly one id refreshes directly; zero or several ids take the else branch, so an
            // update for 3 widgets sends one "check_and_run_gifs" broadcast instead.
            if (appWidgetIds.length == 1) {
                PrefsHelper.refreshWidgets(context);
            } else {
                Intent run = new Intent("code.devil.gifhomewidget.check_and_run_gifs");
                context.sendBroadcast(run);
            }
        } else {
            // Restart the widget service if it is no longer running and a widget is still placed.
            System.out.print("checking service status");
            boolean serviceRunning = false;
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE only caps the returned list; the service counts as running when
            // any entry's class name matches GifhomeWidgetService.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                System.out.println(String.format("Service:%s", service.service.getClassName()));
                if (service.service.getClassName().equals(GifhomeWidgetService.class.getName())) {
                    serviceRunning = true;
                    break;
                }
            }
            // Both conditions are needed: with no widget placed, a stopped service is left
            // stopped.
            if (!serviceRunning && AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(new ComponentName(context, Gifhomewidget.class)).length > 0) {
                System.out.print("service not running");
                PrefsHelper.refreshWidgets(context);
            } else {
                System.out.print("service is running");
            }
        }
    }


    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.gifhomewidget);

        views.setOnClickPendingIntent(R.id.Image_View, PrefsHelper.getSettingsPendingIntent(context, appWidgetId));
        // A partial update merges into the views already shown, so only the click handler changes
        // and the displayed image stays.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);


    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resize or options change only re-binds the click handler.
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onDisabled(Context context) {
        System.out.println("on disabled Called");
    }

    @Override
    public void onEnabled(Context context) {

        System.out.println("on enabled Called");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        // Perform this loop procedure for each App Widget that belongs to this provider
        System.out.println("update Called");
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

}
