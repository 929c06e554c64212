// Stand-in for the printer vendor's SDK: bitmaps as dots, 1 bit a dot, rows padded to whole bytes. Compression is
// PackBits: a count n, then n + 1 bytes as they are, or for n below 0 one byte 1 - n times.
package net.posprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapToByteData {
    public enum BmpType { Dithering, Threshold }

    public enum AlignType { Left, Center, Right }

    /** 0 black to 255 white; transparent counts as white. */
    private static int[] grays(Bitmap bitmap, int startRow, int rows) {
        int width = bitmap.getWidth();
        int[] pixels = new int[width * rows];
        bitmap.getPixels(pixels, 0, width, 0, startRow, width, rows);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            pixels[i] = 255 - Color.alpha(c) * (255 - gray) / 255;
        }
        return pixels;
    }

    /** Lines lineDots wide, the image from dot left on; below 128 prints; Dithering is Floyd-Steinberg's. */
    static byte[] dots(Bitmap bitmap, BmpType type, int startRow, int rows, int lineDots, int left) {
        int width = bitmap.getWidth();
        int rowBytes = (lineDots + 7) / 8;
        int[] g = grays(bitmap, startRow, rows);
        byte[] dots = new byte[rowBytes * rows];
        for (int i = 0; i < g.length; i++) {
            int x = i % width;
            int dot = left + x;
            int error = g[i] < 128 ? g[i] : g[i] - 255;
            if (g[i] < 128) {
                dots[i / width * rowBytes + dot / 8] |= (byte) (0x80 >> dot % 8);
            }
            if (type == BmpType.Dithering) {
                int[] to = {i + 1, i + width - 1, i + width, i + width + 1};
                int[] weight = {x + 1 < width ? 7 : 0, x > 0 ? 3 : 0, 5, x + 1 < width ? 1 : 0};
                for (int k = 0; k < 4; k++) {
                    if (to[k] < g.length) {
                        g[to[k]] += error * weight[k] / 16;
                    }
                }
            }
        }
        return dots;
    }

    /** For TSC, where a set bit is white. */
    static byte[] invert(byte[] dots) {
        for (int i = 0; i < dots.length; i++) {
            dots[i] = (byte) ~dots[i];
        }
        return dots;
    }

    /** Black below threshold, else white. */
    public static Bitmap convertToBMW(Bitmap bitmap, float threshold) {
        int[] pixels = grays(bitmap, 0, bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] < threshold ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** For TSC the data; for ESC/POS this stand-in's own GS v 1 m xL xH yL yH, 4-byte length, data. */
    public static byte[] makeCompress(Bitmap bitmap, int startRow, int rows, int mode, boolean tsc) {
        byte[] dots = dots(bitmap, BmpType.Threshold, startRow, rows, bitmap.getWidth(), 0);
        byte[] packed = packBits(tsc ? invert(dots) : dots);
        return tsc ? packed : ByteBuffer.allocate(12 + packed.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {29, 118, 49, (byte) mode}).putShort((short) ((bitmap.getWidth() + 7) / 8))
                .putShort((short) rows).putInt(packed.length).put(packed).array();
    }

    private static byte[] packBits(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < data.length) {
            int run = 1;
            while (i + run < data.length && run < 128 && data[i + run] == data[i]) {
                run++;
            }
            if (run > 1) {
                out.write(1 - run);
                out.write(data[i]);
                i += run;
            } else { // as they are, up to the next run
                int start = i;
                while (i < data.length && i - start < 128 && (i + 1 == data.length || data[i] != data[i + 1])) {
                    i++;
                }
                out.write(i - start - 1);
                out.write(data, start, i - start);
            }
        }
        return out.toByteArray();
    }
}
