/*
 * The constructor does all the work: it samples pixels into count and sums, grows up to 256 boxes
 * by repeated splitting, stores each box's mean in colorMap, then drops the histogram. After that
 * only getIndex runs, matching triples against the palette through a per-bin candidate list that
 * candidatesFor builds on first use. scan is the shared building block: error, split and the mean
 * all read its per-plane sums, and it tightens the box it is given as a side effect. So every
 * error call also shrinks that box before the next split.
 */
package app.media;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Reduces a frame's colour triples to at most 256 colours: a 32x32x32 histogram of the sampled
 * pixels is cut into boxes, always splitting the box with the largest squared error at the plane
 * that leaves the least, and each box's mean becomes a palette entry. Channels keep the caller's
 * order throughout (GifEncoder passes B, G, R).
 */
public class ColorQuantizer {

    /**
     * Bins are 5 bits per channel with the first channel highest, so a triple (200, 100, 50) falls
     * in bin 25<<10 | 12<<5 | 6 = 26墨 is avoided here: the value is 25600 + 384 + 6 = 25990.
     */
    private int[] count = new int[32768];
    private long[][] sums = new long[4][32768]; // per bin: each channel's sum, then sum of |v|^2

    private final byte[] colorMap;
    private final byte[][] candidates = new byte[32768][]; // per bin, filled on first use

    public ColorQuantizer(byte[] pixels, int length, int sample) {
        int n = length / 3, step = 1;
        // Small frames are read whole; otherwise the step is a prime not dividing the pixel
        // count, hence not the width, so successive rows sample different columns.
        if (sample > 1 && n >= 65536) {
            // Example: sample 10 on a 320x240 frame (n 76800): 10 divides n, but 11 is prime and
            // leaves remainder 9, so every 11th pixel is read.
            step = sample;
            while (n % step == 0 || !BigInteger.valueOf(step).isProbablePrime(20)) step++;
        }
        for (int p = 0; p < 3 * n; p += 3 * step) {
            int a = pixels[p] & 0xff, b = pixels[p + 1] & 0xff, c = pixels[p + 2] & 0xff;
            int bin = (a >> 3) << 10 | (b >> 3) << 5 | (c >> 3);
            count[bin]++;
            sums[0][bin] += a; sums[1][bin] += b; sums[2][bin] += c;
            sums[3][bin] += a * a + b * b + c * c;
        }

        int[][] boxes = new int[256][];
        double[] error = new double[256];
        boxes[0] = new int[] {0, 31, 0, 31, 0, 31};
        error[0] = error(boxes[0]);
        int size = 1;
        for (; size < 256; size++) {
            int worst = 0;
            for (int i = 1; i < size; i++) {
                // Ties keep the lower index; boxes with error -1 never win while any splittable
                // box exists.
                if (error[i] > error[worst]) worst = i;
            }
            if (error[worst] < 0) break; // no box holds more than one bin
            boxes[size] = split(boxes[worst]);
            // Both halves are re-scored after the split, and each error call also tightens its box
            // to its occupied planes.
            error[worst] = error(boxes[worst]);
            error[size] = error(boxes[size]);
        }

        colorMap = new byte[3 * size];
        for (int i = 0; i < size; i++) {
            long[] t = totals(scan(boxes[i]));
            for (int ch = 0; ch < 3 && t[0] > 0; ch++) {
                // Rounded mean: a channel sum of 301 over 2 pixels gives (301 + 1) / 2 = 151. If
                // the input has no pixels, the single box stays at zero bytes.
                colorMap[3 * i + ch] = (byte) ((t[ch + 1] + t[0] / 2) / t[0]);
            }
        }
        // The histogram is needed only to build the palette; after construction scan, error and
        // split must not run again.
        count = null;
        sums = null;
    }

    /**
     * Returns a copy of the palette, three bytes per colour in the input's channel order; the
     * caller may reorder it without disturbing getIndex.
     */
    public byte[] getColorMap() {
        return colorMap.clone();
    }

    /**
     * Returns the index of the palette colour nearest (Euclidean) to the given triple.
     */
    public int getIndex(int a, int b, int c) {
        // Same 5-bit binning as the histogram; candidates are cached per bin, so later triples in
        // the same bin reuse one short list.
        int bin = (a >> 3) << 10 | (b >> 3) << 5 | (c >> 3);
        if (candidates[bin] == null) {
            candidates[bin] = candidatesFor(new int[] {a & ~7, b & ~7, c & ~7});
        }
        int best = Integer.MAX_VALUE, bestIndex = 0;
        // The list keeps index order and drops only entries strictly farther than some other entry
        // can ever be, so with the strict comparison below the result equals a scan of the whole
        // palette, ties included.
        for (byte entry : candidates[bin]) {
            int i = entry & 0xff, da = (colorMap[3 * i] & 0xff) - a;
            int db = (colorMap[3 * i + 1] & 0xff) - b, dc = (colorMap[3 * i + 2] & 0xff) - c;
            int d = da * da + db * db + dc * dc;
            if (d < best) { best = d; bestIndex = i; }
        }
        return bestIndex;
    }

    /**
     * Lists, in index order, the entries that can be nearest to some point of the 8x8x8 bin at
     * corner: those no farther from it than the least worst-case distance of any entry.
     */
    private byte[] candidatesFor(int[] corner) {
        int n = colorMap.length / 3, limit = Integer.MAX_VALUE, kept = 0;
        int[] near = new int[n];
        for (int i = 0; i < n; i++) {
            int far = 0;
            for (int ch = 0; ch < 3; ch++) {
                // lo and hi are the entry's offsets from the bin's low and high edges (corner and
                // corner + 7). Example: entry 60 against corner 64 gives lo -4 and hi -11, so the
                // nearest distance is 16 and the farthest 121.
                int lo = (colorMap[3 * i + ch] & 0xff) - corner[ch], hi = lo - 7;
                int d = lo < 0 ? lo : hi > 0 ? hi : 0;
                near[i] += d * d;
                far += Math.max(lo * lo, hi * hi);
            }
            limit = Math.min(limit, far);
        }
        byte[] list = new byte[n];
        for (int i = 0; i < n; i++) {
            // Any entry whose nearest distance exceeds limit loses to the entry that set limit at
            // every point of the bin.
            if (near[i] <= limit) list[kept++] = (byte) i;
        }
        return Arrays.copyOf(list, kept);
    }

    /**
     * Sums the occupied bins of the box per axis plane as [axis][count, sums...][position], and
     * tightens the box to the occupied planes.
     */
    private long[][][] scan(int[] box) {
        long[][][] plane = new long[3][5][32];
        for (int i = box[0]; i <= box[1]; i++) {
            for (int j = box[2]; j <= box[3]; j++) {
                for (int k = box[4]; k <= box[5]; k++) {
                    int bin = i << 10 | j << 5 | k;
                    if (count[bin] == 0) continue;
                    int[] at = {i, j, k};
                    for (int ax = 0; ax < 3; ax++) {
                        // Every axis sees the same bins, so plane[0], plane[1] and plane[2] each
                        // add up to the box's full totals; totals relies on this and reads only
                        // axis 0.
                        plane[ax][0][at[ax]] += count[bin];
                        for (int s = 0; s < 4; s++) plane[ax][s + 1][at[ax]] += sums[s][bin];
                    }
                }
            }
        }
        // Shrinking stops at a single plane, so an empty box keeps one plane per axis rather than
        // collapsing.
        for (int lo = 0; lo < 6; lo += 2) {
            while (box[lo] < box[lo + 1] && plane[lo / 2][0][box[lo]] == 0) box[lo]++;
            while (box[lo + 1] > box[lo] && plane[lo / 2][0][box[lo + 1]] == 0) box[lo + 1]--;
        }
        return plane;
    }

    private static long[] totals(long[][][] plane) {
        long[] t = new long[5];
        for (int p = 0; p < 32; p++) {
            for (int s = 0; s < 5; s++) t[s] += plane[0][s][p];
        }
        return t;
    }

    /**
     * Returns the box's squared error from its mean, or -1 when it holds at most one bin.
     */
    private double error(int[] box) {
        long[] t = totals(scan(box));
        // A box with pixels in only one bin cannot be split; -1 marks it so the constructor's loop
        // stops once every box is like this.
        if (t[0] == 0 || (box[0] == box[1] && box[2] == box[3] && box[4] == box[5])) return -1;
        // This is the sum of squares minus |S|^2 / n, the total squared distance of the box's
        // pixels from their mean.
        return t[4] - ((double) t[1] * t[1] + (double) t[2] * t[2] + (double) t[3] * t[3]) / t[0];
    }

    /**
     * Cuts the box where the two halves keep the least squared error; the box keeps the lower
     * half and the upper half is returned.
     */
    private int[] split(int[] box) {
        long[][][] plane = scan(box);
        long[] all = totals(plane);
        double bestScore = -1;
        // The box reaches this call only when its error is not -1. It then spans at least two
        // occupied planes on some axis, so a cut is always found and these defaults are replaced.
        int bestAxis = 0, bestCut = box[0];
        for (int ax = 0; ax < 3; ax++) {
            long[] part = new long[4];
            // The cut ends before the top plane, which scan left occupied, so the upper half
            // always holds pixels and the division below never has zero below it.
            for (int p = box[2 * ax]; p < box[2 * ax + 1]; p++) {
                for (int s = 0; s < 4; s++) part[s] += plane[ax][s][p];
                if (part[0] == 0) continue;
                // With the total of squares fixed, maximising sum |S|^2 / n minimises the error.
                double score = 0;
                for (int s = 1; s < 4; s++) {
                    double in = part[s], rest = all[s] - part[s];
                    score += in * in / part[0] + rest * rest / (all[0] - part[0]);
                }
                if (score > bestScore) { bestScore = score; bestAxis = ax; bestCut = p; }
            }
        }
        int[] upper = box.clone();
        box[2 * bestAxis + 1] = bestCut;
        upper[2 * bestAxis] = bestCut + 1;
        return upper;
    }
}
