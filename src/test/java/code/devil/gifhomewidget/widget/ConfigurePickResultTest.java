/*
 * Tests what the configure activity makes of the system picker's result. Pictures are PNGs served
 * through content URIs registered on the shadow content resolver. The pick helper opens widget 5's
 * screen, calls onActivityResult, and polls the looper until the progress bar hides and the
 * preview shows a GifDrawable whose buffer equals imageBytes. With request code 2, two or more
 * pictures become a looping GIF, and fewer or undecodable ones keep the stored image. With request
 * code 1, a gallery GIF is kept byte for byte. The multi-picture case is checked by decoding the
 * result with Glide's StandardGifDecoder.
 */
package code.devil.gifhomewidget.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import code.devil.gifhomewidget.R;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** What the configure screen makes of the pictures the system picker hands back. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurePickResultTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Widget 5's file, where confirm writes and where a previous image is stored beforehand.
     */
    private final File stored = new File(app.getFilesDir(), "gifhomeimage-widget-5.gif");
    private GifhomewidgetConfigureActivity activity;

    @Test
    public void picturesBecomeLoopingGifOfCentredFrames() throws Exception {
        // The first picture is wide (300x100) with red on the left; the second is tall (100x300)
        // with green on top.
        int[][] pictures = {{300, 100, Color.RED, Color.BLUE}, {100, 300, Color.GREEN, Color.YELLOW}};
        ClipData clip = ClipData.newRawUri("", serve(png(pictures[0])));
        clip.addItem(new ClipData.Item(serve(png(pictures[1]))));
        Intent data = new Intent();
        data.setClipData(clip);
        StandardGifDecoder gif = new StandardGifDecoder(new GifBitmapProvider(new LruBitmapPool(1 << 20)));
        assertEquals(GifDecoder.STATUS_OK, gif.read(pick(2, data)));
        assertEquals(2, gif.getFrameCount());
        assertEquals(GifDecoder.TOTAL_ITERATION_COUNT_FOREVER, gif.getTotalIterationCount());
        for (int i = 0; i < 2; i++) {
            gif.advance();
            Bitmap frame = gif.getNextFrame();
            // Every frame is shown for 2000 ms, and each frame is 1500 pixels square.
            assertEquals(2000, gif.getDelay(i));
            assertEquals(1500, frame.getWidth());
            assertEquals(1500, frame.getHeight());
            // Fitted to 1500x500 (500x1500 if tall), centred: each half spans that box edge to
            // edge; the band just outside it is neither colour.
            int[] p = pictures[i];
            // A 300x100 picture scales by 5 to 1500x500 and is centred, so it spans rows 500..999.
            // Rows 505 and 995 lie just inside that box, and columns 740 and 760 lie either side
            // of the colour split at 750.
            for (int across : new int[] {505, 995}) {
                assertNear(p[2], pixel(frame, p, 740, across));
                assertNear(p[3], pixel(frame, p, 760, across));
            }
            // Rows 495 and 1005 lie just outside the fitted box, so neither picture colour may
            // appear there.
            for (int across : new int[] {495, 1005}) {
                int band = pixel(frame, p, 750, across);
                assertFalse(near(p[2], band) || near(p[3], band));
            }
        }
    }

    @Test
    public void singleOrUndecodablePictureKeepsPreviousImage() throws Exception {
        byte[] previous = mascot();
        Files.write(stored.toPath(), previous);
        Intent data = new Intent();
        Uri picture = serve(png(new int[] {100, 100, Color.RED, Color.RED}));
        data.setData(picture);
        // One picture is too few: the preview keeps the previous bytes and a toast asks for at
        // least two.
        assertArrayEquals(previous, pick(2, data));
        assertEquals("Choose minimum two images", ShadowToast.getTextOfLatestToast());
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no picture decodes to null
        ClipData clip = ClipData.newRawUri("", picture);
        clip.addItem(new ClipData.Item(serve("no picture".getBytes())));
        data.setClipData(clip);
        // One valid picture plus one that does not decode must also leave the previous image.
        assertArrayEquals(previous, pick(2, data));
    }

    @Test
    public void galleryGifIsPreviewedAndStoredUnchanged() throws Exception {
        byte[] gallery = mascot();
        Intent data = new Intent();
        data.setData(serve(gallery));
        assertArrayEquals(gallery, pick(1, data));
        // Confirming must store the gallery GIF unchanged.
        activity.onConfirmClicked(activity.findViewById(R.id.image_preview));
        assertArrayEquals(gallery, Files.readAllBytes(stored.toPath()));
    }

    /** Opens widget 5's screen, hands it the picker's result; returns the bytes then previewed. */
    private byte[] pick(int requestCode, Intent data) throws Exception {
        Intent open = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, GifhomewidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
        activity = Robolectric.buildActivity(GifhomewidgetConfigureActivity.class, open).setup().get();
        // Called directly so the test controls the request code and the result data.
        activity.onActivityResult(requestCode, Activity.RESULT_OK, data);
        View bar = activity.findViewById(R.id.progressBar);
        ImageView preview = activity.findViewById(R.id.image_preview);
        // The loop waits up to 30 s for both conditions, the progress bar hidden and a GifDrawable
        // shown, because decoding and encoding run off the main thread.
        long end = System.currentTimeMillis() + 30_000;
        do {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        } while ((bar.getVisibility() == View.VISIBLE || !(preview.getDrawable() instanceof GifDrawable))
                && System.currentTimeMillis() < end);
        assertTrue(preview.getDrawable() instanceof GifDrawable);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // clear resets position and limit on the duplicate, so the whole buffer is compared
        // against imageBytes.
        ByteBuffer shown = ((GifDrawable) preview.getDrawable()).getBuffer().duplicate().clear();
        assertEquals(ByteBuffer.wrap(activity.imageBytes), shown);
        return activity.imageBytes;
    }

    private Uri serve(byte[] bytes) {
        // The identity hash gives each byte array its own URI, so two served pictures don't
        // overwrite each other's registration.
        Uri uri = Uri.parse("content://media.test/picture/" + System.identityHashCode(bytes));
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** {w, h, first, second}: a PNG with the first colour in its left (or top, when tall) half. */
    private static byte[] png(int[] p) {
        int[] pixels = new int[p[0] * p[1]];
        for (int i = 0; i < pixels.length; i++) {
            // A wide picture splits by column and a tall one by row. For example, at 300 wide,
            // columns 0..149 get the first colour.
            pixels[i] = (p[0] > p[1] ? i % p[0] < p[0] / 2 : i / p[0] < p[1] / 2) ? p[2] : p[3];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, p[0], p[1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private byte[] mascot() throws Exception {
        return app.getResources().openRawResource(R.drawable.mascot).readAllBytes();
    }

    /** The pixel at (along, across) of a wide picture's frame; transposed for a tall one. */
    private static int pixel(Bitmap frame, int[] p, int along, int across) {
        return p[0] > p[1] ? frame.getPixel(along, across) : frame.getPixel(across, along);
    }

    private static boolean near(int want, int got) {
        // Adds up the per-channel differences and allows a total of 24. For example, 0xFF0000
        // against 0xF80808 gives 7 + 8 + 8 = 23, which counts as near.
        return Math.abs(Color.red(want) - Color.red(got)) + Math.abs(Color.green(want) - Color.green(got))
                + Math.abs(Color.blue(want) - Color.blue(got)) <= 24;
    }

    private static void assertNear(int want, int got) {
        assertTrue(Integer.toHexString(got) + " not near " + Integer.toHexString(want), near(want, got));
    }
}
