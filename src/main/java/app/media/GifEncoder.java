package app.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds GIF89a writing state; the caller drives the order: header, then per frame readPixels,
 * buildColorTable, descriptors, encodeFrame, then the trailer.
 */
public class GifEncoder {

   
    public OutputStream out;

    public Bitmap image;

    public byte[] pixels; 
        // BGR byte array from frame

    public byte[] indexedPixels; 
        // converted frame indexed to palette

    public int frameWidth, frameHeight;

    // codec settings
    public int repeat = -1; 
        // repeat count, -1 = no repeat
    public int delay = 0; 
        // frame delay (hundredths)
    public boolean headerWritten = false;

    /**
     * One flag per palette index 0 to 255, refilled by buildColorTable.
     */
    public boolean[] usedEntry = new boolean[256]; 
        // active palette entries

    public int paletteSize = 7; 
        // color table size (bits-1)

    public boolean firstFrame = true;
    public boolean sizeSet = false; 
        // if false, get size from first frame
    

    public int colorDepth; // number of bit planes
    public byte[] colorTable; 
        // RGB palette

    /**
     * Writes Graphic Control Extension
     */
    public void writeGraphicControl() throws IOException {
        out.write(0x21); // extension introducer
        out.write(0xf9); // GCE label
        out.write(4); // data block size

        out.write(0); // packed fields: no disposal, no user input, no transparency

        writeShort(delay); // delay x 1/100 sec
        out.write(0); // transparent color index
        out.write(0); // block terminator
    }

    /**
     * Writes Netscape application extension to define repeat count.
     */
    public void writeLoopExtension() throws IOException {
        out.write(0x21); // extension introducer
        out.write(0xff); // app extension label
        out.write(11); // block size
        writeString("NETSCAPE" + "2.0"); // app id + auth code
        out.write(3); // sub-block size
        out.write(1); // loop sub-block id
        // Little-endian, like every two-byte field in the file.
        writeShort(repeat); // loop count (extra iterations, 0=repeat
        // forever)
        out.write(0); // block terminator
    }

    /**
     * Writes color table
     */
    public void writePalette() throws IOException {
        out.write(colorTable, 0, colorTable.length);
        // Pads to 768 bytes (256 RGB entries), matching paletteSize 7; a longer table gives n
        // below zero and no padding.
        int n = (3 * 256) - colorTable.length;
        for (int i = 0; i < n; i++) {
            out.write(0);
        }
    }

    /**
     * Writes the given short value to the given outstream in little-endian
     * byte order (LSB first).
     */
    public void writeShort(int value) throws IOException {
        // 1500 is 0x05DC, written as 0xDC then 0x05.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    /**
     * Writes the given string to the given outstream as sequence of bytes.
     */
    public void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Keeps only the low 8 bits of each char, so only ASCII text comes out intact.
            out.write((byte) s.charAt(i));
        }
    }

    public void readPixels() {

        int frW  = this.image.getWidth(), frH = this.image.getHeight();
        Bitmap guard = null;

        // A mismatched image is drawn centred onto a frame-sized RGB_565 bitmap: a 1000-wide image
        // in a 1500 frame gets transX 250; a larger one gets a negative offset and is cropped.
        if(frW != this.frameWidth || frH != this.frameHeight) {
            guard = Bitmap.createBitmap(this.frameWidth, this.frameHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(guard);

            int transX = this.frameWidth - image.getWidth();
            int transY = this.frameHeight - image.getHeight();

            //just center
            if(transX != 0) {
                transX /= 2;
            }

            if(transY != 0)  {
                transY /= 2;
            }

            Paint paint = new Paint();
            canvas.drawBitmap(image, transX, transY, paint);

            image = guard;
        }

        int [] transient_pixels;
        int image_width = image.getWidth(), image_height = image.getHeight();
        transient_pixels = new int[image_width * image_height];

        image.getPixels(transient_pixels, 0, image_width, 0,0, image_width, image_height);
        this.pixels = new byte[3 *  transient_pixels.length];

        for(int iter = 0; iter  <  transient_pixels.length; iter++) {
            int position = iter * 3;
            int pixel = transient_pixels[iter];

            // Stores B, G, R per pixel and drops alpha: 0xFF112233 becomes 0x33, 0x22, 0x11.
            this.pixels[position] = (byte) ((pixel >> 0) & 0xFF);
            this.pixels[position + 1] = (byte) ((pixel >> 8)  & 0xFF);
            this.pixels[position + 2] = (byte)((pixel >> 16) & 0xFF);
        }
    }

    /**
     * Quantizes the current frame to a 256 color palette and maps every
     * pixel to its palette index.
     */
    public void buildColorTable() {

        this.indexedPixels = new byte[pixels.length / 3];

        ColorQuantizer quantizingColor = new ColorQuantizer(this.pixels, this.pixels.length, 10);

        this.colorTable = quantizingColor.getColorMap();

        //swap to RGB order and reset the used entries for the next step
        for (int i = 0; i < this.colorTable.length; i+=3) {
            byte temp = colorTable[i];
            colorTable[i] = colorTable[i+2];
            colorTable[i + 2] = temp;

            usedEntry[i/3] = false;

        }

        int k = 0;

        // k advances three bytes per pixel, giving one index byte per pixel.
        for (int i = 0; i < this.indexedPixels.length; i++) {
            int b = pixels[k++] & 0xff;
            int g = pixels[k++] & 0xff;
            int r = pixels[k++] & 0xff;
            int index = quantizingColor.getIndex(b, g, r);
            usedEntry[index] = true;
            indexedPixels[i] = (byte) index;
        }

        // pixels is released, so readPixels must run again before the next buildColorTable.
        pixels = null;
        // 8 bits per index for the LZW step; paletteSize 7 stands for 2^(7+1) = 256 entries.
        colorDepth = 8;
        paletteSize = 7;
    }

   /**
    * LZW-compresses the indexed pixels of the current frame into the output.
    */
   public void encodeFrame() throws IOException {
        LzwEncoder encoder = new LzwEncoder(this.frameWidth, this.frameHeight, this.indexedPixels,  this.colorDepth);
        encoder.encode(this.out);
    }

}
