/*
 * The constructor only records the frame, and encode does all the work. encode can run again,
 * because it resets the bit buffer, the block and the string table each time. Codes pass from the
 * greedy match loop through writeDataCode, which widens codeSize, to writeCode, which packs the
 * bits. writeByte then fills a 255-byte block and flushes it behind its length byte.
 */
package app.media;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes one frame's table-based image data as GIF89a lays it out: the minimum code size byte,
 * the variable-length LZW codes packed least significant bit first into data sub-blocks of at
 * most 255 bytes, then the zero-length block terminator.
 */
public class LzwEncoder {

    /**
     * Codes never exceed 12 bits, so the table holds codes 0 to 4095.
     */
    private static final int MAX_BITS = 12, MAX_CODES = 1 << MAX_BITS;

    private final int width, height;
    private final byte[] pixels;
    private final int initCodeSize;

    // String table as an open-addressed hash of (prefix code << 8 | index), -1 when empty;
    // 8192 slots stay at most half full.
    private final int[] hashKeys = new int[8192], hashCodes = new int[8192];
    private final byte[] block = new byte[255];
    private int blockLength;
    /**
     * bitBuffer holds at most 7 pending bits plus one code of up to 12 bits, so it never goes past
     * 19 bits of the int.
     */
    private int bitBuffer, bitCount, codeSize;
    private OutputStream out;

    public LzwEncoder(int width, int height, byte[] indexedPixels, int colorDepth) {
        this.width = width;
        this.height = height;
        this.pixels = indexedPixels;
        // The spec allows no code size below 2, even for one-bit images.
        this.initCodeSize = Math.max(2, colorDepth);
    }

    /**
     * Compresses the indexed pixels (each below 2^colorDepth) into the given stream.
     */
    public void encode(OutputStream os) throws IOException {
        out = os;
        bitBuffer = bitCount = blockLength = 0;
        out.write(initCodeSize);
        // With initCodeSize 2 the clear code is 4 and end-of-information is 5, and codes start 3
        // bits wide.
        int clear = 1 << initCodeSize;
        int next = clear + 2; // clear + 1 is the end-of-information code
        codeSize = initCodeSize + 1;
        Arrays.fill(hashKeys, -1);
        writeCode(clear);

        // A frame with no pixels still gets a valid stream: only the clear and end codes.
        int n = Math.min(width * height, pixels.length);
        if (n > 0) {
            int prefix = pixels[0] & 0xff;
            for (int i = 1; i < n; i++) {
                int k = pixels[i] & 0xff;
                int key = (prefix << 8) | k;
                // The product's top 13 bits give a slot from 0 to 8191.
                int slot = (key * 0x9E3779B1) >>> 19;
                // Linear probing ends, because at most 4096 keys are ever stored in 8192 slots.
                while (hashKeys[slot] != -1 && hashKeys[slot] != key) {
                    slot = (slot + 1) & 8191;
                }
                if (hashKeys[slot] == key) {
                    prefix = hashCodes[slot]; // known string, keep extending it
                    continue;
                }
                // No longer match exists, so the code for the longest known string goes out and
                // the string plus k takes the next code.
                writeDataCode(prefix, next);
                if (next < MAX_CODES) {
                    hashKeys[slot] = key;
                    hashCodes[slot] = next++;
                } else {
                    // Table full: tell the decoder to start over, then do so ourselves.
                    writeCode(clear);
                    Arrays.fill(hashKeys, -1);
                    next = clear + 2;
                    codeSize = initCodeSize + 1;
                }
                // The unmatched pixel starts the next string.
                prefix = k;
            }
            // The string still pending when the pixels run out must be written before the end
            // code.
            writeDataCode(prefix, next);
        }
        writeCode(clear + 1);

        // The unsigned shifts leave the bits above the last partial code zero, so the final byte
        // is zero-padded.
        if (bitCount > 0) writeByte(bitBuffer);
        if (blockLength > 0) flushBlock();
        out.write(0); // block terminator
    }

    // Widens the codes once the decoder, which adds each entry one code late, has 2^codeSize.
    private void writeDataCode(int code, int next) throws IOException {
        writeCode(code);
        // Trace with initCodeSize 2: the code written while next is 8 still goes out in 3 bits,
        // and the codes after it are 4 bits wide.
        if (next >= (1 << codeSize) && codeSize < MAX_BITS) codeSize++;
    }

    private void writeCode(int code) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xff);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLength++] = (byte) b;
        if (blockLength == block.length) flushBlock();
    }

    private void flushBlock() throws IOException {
        out.write(blockLength);
        out.write(block, 0, blockLength);
        blockLength = 0;
    }
}
