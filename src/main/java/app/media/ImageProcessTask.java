/*
 * Loads picked images from an Intent on a background thread and returns bytes to the listener. In
 * mode 2, each clip item is decoded and fitted inside a square canvas over a blurred, stretched
 * copy of itself. The frame is then quantized and LZW-encoded through one shared GifEncoder, whose
 * firstFrame, sizeSet and headerWritten flags decide which GIF blocks this method writes. The
 * header must be written before any frame, readPixels must run before buildColorTable, and the
 * trailer closes the stream after the last item.
 */
package app.media;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Mode 1 returns the picked image's bytes unchanged; mode 2 returns a GIF with one 1500x1500 frame
 * per clip item, or null when an item can't be decoded; any other mode returns null.
 */
public class ImageProcessTask extends AsyncTask <String, Void, byte []> {

    /**
     * These are floats so that the aspect ratio divisions below keep their fractions instead of
     * truncating.
     */
    private static final float REQUIRED_WIDTH = 1500;
    private static final float REQUIRED_HEIGHT = 1500;

    public Context context;
    public Callback listener = null;
    public Intent intent;
    public int mode ;

    public ImageProcessTask(Context context, Intent intent, int mode) {
        this.context = context;
        this.intent = intent;
        this.mode = mode;
    }

    public byte [] doInBackground(String... strings) {
        InputStream inputStream;
        byte[] imageBytes = null;

        // mode 1: single image, mode 2: GIF built from the clip data images
        if(1 == this.mode) {
            Uri imageUri = intent.getData();
            inputStream = PrefsHelper.openInputStream(this.context, imageUri);
            imageBytes = PrefsHelper.readBytes(inputStream);

            // Closing is attempted after the read; a failed close is only logged, and the bytes
            // are still returned.
            try {
                inputStream.close();
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
            }

        } else if(2 == this.mode) {



            // Declared as OutputStream but built as a ByteArrayOutputStream, which the cast that
            // collects the result depends on.
            OutputStream out = new ByteArrayOutputStream();
            GifEncoder encoder = new GifEncoder();
            // Hundredths of a second, so each frame shows for two seconds.
            encoder.delay =  200;
            // Zero is not negative, so the looping extension is written, and a count of zero means
            // loop forever.
            encoder.repeat = 0;

            encoder.out = out;

            try {
                // Six signature bytes; headerWritten gates both frame writing and the trailer, so
                // a failure here skips every frame and the trailer.
                encoder.writeString("GIF89a");
                encoder.headerWritten = true;

            } catch (IOException e) {
                encoder.headerWritten = false;
            }

            // Without clip data nothing is encoded and imageBytes stays null, so null is returned.
            if(intent.getClipData() != null) {

                ClipData mClipData = intent.getClipData();

                for(int i =0; i  < mClipData.getItemCount(); i++) {

                    ClipData.Item item = mClipData.getItemAt(i);
                    Uri uri = item.getUri();

                    inputStream = PrefsHelper.openInputStream(this.context, uri);
                    imageBytes = PrefsHelper.readBytes(inputStream);

                    // One item that can't be decoded ends the whole task with null and discards
                    // the frames already encoded.
                    Bitmap original = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    if (original == null) {
                        try {
                            inputStream.close();
                        }
                        catch(IOException ioe) {
                            ioe.printStackTrace();
                        }
                        return null;
                    }

                    // Fit inside the square: a 3000x2000 source has ratio 1.5, and outputRatio 1.0
                    // is not greater, so it scales to 1500x1000. A 1000x2000 source has ratio 0.5
                    // and scales to 750x1500.
                    float sourceRatio = original.getWidth() / (float) original.getHeight();
                    float outputRatio = this.REQUIRED_WIDTH / this.REQUIRED_HEIGHT;
                    int placementX, placementY, scaledWidth, scaledHeight;

                    if(outputRatio  > sourceRatio) {

                        scaledWidth = (int) (this.REQUIRED_WIDTH * sourceRatio);
                        scaledHeight = (int) this.REQUIRED_HEIGHT;

                    } else {
                        scaledWidth = (int) this.REQUIRED_WIDTH;
                        scaledHeight = (int) (this.REQUIRED_HEIGHT / sourceRatio);
                    }

                    // The false flag turns off bilinear filtering for this resize.
                    Bitmap scaledOriginal = Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, false);

                    // A square canvas that uses the scaled image's pixel config.
                    Bitmap result = Bitmap.createBitmap((int) this.REQUIRED_WIDTH, (int) this.REQUIRED_HEIGHT, scaledOriginal.getConfig());

                    Canvas canvas = new Canvas(result);

                    // Stretched to fill the whole square, ignoring aspect ratio, so it can serve
                    // as the backdrop.
                    Bitmap scaledBackground = Bitmap.createScaledBitmap(scaledOriginal, (int) this.REQUIRED_WIDTH, (int) this.REQUIRED_HEIGHT, false);

                    // A copy that receives the blur output while scaledBackground stays the input.
                    Bitmap blurredBitmap = Bitmap.createBitmap(scaledBackground);
                    RenderScript rs = RenderScript.create(context);
                    ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

                    Allocation blurInput = Allocation.createFromBitmap(rs, scaledBackground);
                    Allocation blurOutput = Allocation.createFromBitmap(rs, blurredBitmap);

                    // ScriptIntrinsicBlur accepts radii above 0 and up to 25.
                    blurScript.setRadius(20f);
                    blurScript.setInput(blurInput);
                    blurScript.forEach(blurOutput);
                    // Moves the blurred pixels from the allocation back into blurredBitmap.
                    blurOutput.copyTo(blurredBitmap);
                    // The RenderScript objects are created for each item, so each one is released
                    // here before the next item.
                    blurInput.destroy();
                    blurOutput.destroy();
                    blurScript.destroy();
                    rs.destroy();

                    Matrix matrix = new Matrix();
                    // An identity matrix places the backdrop at the origin, where it covers the
                    // whole canvas.
                    canvas.drawBitmap(blurredBitmap, matrix, null);

                    // Centers the fitted image; for 1500x1000, placementX is 0 and placementY is
                    // (1500 - 1000) / 2 = 250.
                    placementX = ((int) this.REQUIRED_WIDTH - scaledOriginal.getWidth()) / 2;
                    placementY = ((int) this.REQUIRED_HEIGHT - scaledOriginal.getHeight()) / 2;
                    canvas.drawBitmap(scaledOriginal, placementX, placementY, null);


                    if (result != null && encoder.headerWritten) {
                        try {
                            // Frame size is taken from the first result only; every result is
                            // 1500x1500, so readPixels never needs to pad later frames.
                            if (!encoder.sizeSet) {
                                int width = result.getWidth();
                                int height = result.getHeight();
                                encoder.frameWidth = width;
                                encoder.frameHeight = height;
                                // Dimensions that are not positive fall back to 320x240.
                                if (width < 1)
                                    encoder.frameWidth = 320;
                                if (height < 1)
                                    encoder.frameHeight = 240;
                                encoder.sizeSet = true;
                            }

                            encoder.image = result;
                            // readPixels fills pixels with three bytes per pixel, and
                            // buildColorTable consumes and clears them, so this order is required.
                            encoder.readPixels();
                            encoder.buildColorTable();
                            if (encoder.firstFrame) {
                                // First frame only: the logical screen descriptor, the global
                                // palette and the loop extension.
                                encoder.writeShort(encoder.frameWidth);
                                encoder.writeShort(encoder.frameHeight);
                                // The packed byte is 0x80 | 0x70 | 7 = 0xF7, which declares a
                                // global table of 2^(7+1) = 256 entries.
                                encoder.out.write(0x80 | // 1 : global color table
                                        // flag = 1 (gct used)
                                        0x70 | // 2-4 : color resolution = 7
                                        0x00 | // 5 : gct sort flag = 0
                                        encoder.paletteSize); // 6-8 : gct size
                                // Background color index 0, then pixel aspect ratio 0.
                                encoder.out.write(0);
                                encoder.out.write(0);

                                // Padded with zeros to 768 bytes, matching the 256 entries
                                // declared.
                                encoder.writePalette();
                                if (encoder.repeat >= 0) {
                                    // use NS app extension to indicate reps
                                    encoder.writeLoopExtension();
                                }
                            }

                            // Every frame gets its own control block carrying the delay.
                            encoder.writeGraphicControl();
                            encoder.out.write(0x2c); // image separator
                            encoder.writeShort(0); // image position x,y = 0,0
                            encoder.writeShort(0);
                            encoder.writeShort(encoder.frameWidth); // image size
                            encoder.writeShort(encoder.frameHeight);

                            if (encoder.firstFrame) {
                                // The first frame uses the global table. Later frames set the
                                // local table flag with size 7 (0x87) and write their own palette,
                                // because each frame's colors are quantized separately.
                                encoder.out.write(0);
                            } else {
                                // use local color table
                                encoder.out.write(0x80 | encoder.paletteSize);
                            }
                            if (!encoder.firstFrame) {
                                encoder.writePalette();
                            }
                            // Writes the LZW-compressed image data from indexedPixels at
                            // colorDepth 8.
                            encoder.encodeFrame();
                            encoder.firstFrame = false;

                        } catch (IOException e) {
                        }
                    }

                    // The decoded source is freed once its frame has been written.
                    original.recycle();

                    try {
                        inputStream.close();
                    }
                    catch(IOException ioe) {
                        ioe.printStackTrace();
                    }
                }


                // The trailer is written once, after all items, and the encoder's state is reset.
                if (encoder.headerWritten) {
                    encoder.headerWritten = false;
                    try {
                        encoder.out.write(0x3b); // gif trailer
                        encoder.out.flush();

                    } catch (IOException e) {
                    }
                    encoder.out = null;
                    encoder.image = null;
                    encoder.pixels = null;
                    encoder.indexedPixels = null;
                    encoder.colorTable = null;
                    encoder.firstFrame = true;
                }

                // Collects everything written, from the header to the trailer.
                imageBytes = ((ByteArrayOutputStream) out).toByteArray();
            }


        }

        return imageBytes;
    }

    public void onPostExecute(byte[] result) {
        // Runs on the main thread with whatever doInBackground returned, including null.
        this.listener.onBytesResult(result);
    }

}
