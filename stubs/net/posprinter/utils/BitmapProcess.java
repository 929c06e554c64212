// Stand-in for the printer vendor's SDK: cuts a bitmap into strips.
package net.posprinter.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class BitmapProcess {
    /** Strips of that many rows from the top; the last may be shorter. */
    public static List<Bitmap> cutBitmap(int rows, Bitmap bitmap) {
        List<Bitmap> strips = new ArrayList<>();
        for (int y = 0; y < bitmap.getHeight(); y += rows) {
            strips.add(Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), Math.min(rows, bitmap.getHeight() - y)));
        }
        return strips;
    }
}
