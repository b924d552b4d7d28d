/*
 * Stateless static utilities: string preferences in one shared file, stream reading, connectivity
 * and ad sizing. They also cover the widget's stored GIF file and service restart, and the intents
 * for settings, sharing, mail and the store page. Nothing is cached, so each call reads fresh
 * preference and system state.
 */
package app.media;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import code.devil.gifhomewidget.services.GifhomeWidgetService;
import code.devil.gifhomewidget.widget.Gifhomewidget;
import code.devil.gifhomewidget.widget.GifhomewidgetConfigureActivity;

import com.google.android.gms.ads.AdSize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers shared by the screens, the widget and its service. Values live in the
 * preferences file named after Gifhomewidget, beside each widget's "appwidget_<id>" entry.
 */
public class PrefsHelper {

    public static final String STORE_URL = "https://play.google.com/store/apps/details?id=code.devil.gifhomewidget";

    /**
     * Null when the key is absent.
     */
    public static String getPref(Context context, String key) {
        // Every helper opens the same private file, so keys from all callers share one namespace.
        return context.getSharedPreferences(Gifhomewidget.class.getName(), Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void putValue(Context context, String key, String value) {
        // apply writes in the background; a following getPref in the same process still sees the
        // new value.
        context.getSharedPreferences(Gifhomewidget.class.getName(), Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void clearKey(Context context, String key) {
        context.getSharedPreferences(Gifhomewidget.class.getName(), Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    /**
     * The key under which "76" is kept once the app is bought and its ads are removed.
     */
    public static String getPurchaseKey(Context context) {
        // The key takes the widget entries' "appwidget_" prefix, so for package p it reads
        // "appwidget_p_purchase".
        return "appwidget_" + context.getPackageName() + "_purchase";
    }

    /**
     * Reads the stream to its end; a read error gives null.
     */
    public static byte[] readBytes(InputStream inputStream) {
        // The caller keeps ownership of the stream; it is read to the end but not closed here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // Bytes read before the error are dropped, not returned.
            e.printStackTrace();
            return null;
        }
        return out.toByteArray();
    }

    /**
     * Null when the content resolver can't open the uri.
     */
    public static InputStream openInputStream(Context context, Uri uri) {
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * An adaptive banner as wide as the screen.
     */
    public static AdSize getAdSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The width is in dp: 1080 pixels at density 2.625 gives 411.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) (metrics.widthPixels / metrics.density));
    }

    /**
     * The GIF the configure screen stored for this widget, or null when there is none.
     */
    public static InputStream openWidgetImage(Context context, int widgetId) {
        try {
            // Each widget has its own file in the app's private files directory; id 7 reads
            // "gifhomeimage-widget-7.gif". The caller closes the stream.
            return new FileInputStream(new File(context.getFilesDir(), "gifhomeimage-widget-" + widgetId + ".gif"));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Restarts the service, so every widget reloads its GIF.
     */
    public static void refreshWidgets(Context context) {
        Intent serviceIntent = new Intent(context, GifhomeWidgetService.class);
        serviceIntent.setAction("23");
        // From API 26 a start from the background must go through startForegroundService,
        // and the service then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Opens the configure screen of this widget; the request code keeps one PendingIntent per widget.
     */
    public static PendingIntent getSettingsPendingIntent(Context context, int widgetId) {
        Intent intent = new Intent(context, GifhomewidgetConfigureActivity.class);
        // A distinct action per widget keeps the intents unequal under Intent matching, alongside
        // the distinct request code.
        intent.setAction("code.devil.gifhomewidget.CLICKED_" + widgetId);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the widget and refreshes its
        // intent.
        return PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent shareIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "Hey check this cool Gif widget app at: " + STORE_URL);
        intent.setType("text/plain");
        return intent;
    }

    public static void sendEmail(Activity activity) {
        // A bare "mailto:" limits handlers to mail apps and leaves the recipient to the user.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Gif Home Widget");
        activity.startActivity(intent);
    }

    public static void rateApp(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL)));
    }
}
