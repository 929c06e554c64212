// Stand-in for the printer vendor's SDK: TSC label printer commands.
package net.posprinter.utils;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import net.posprinter.utils.BitmapToByteData.BmpType;

public class DataForSendToPrinterTSC {
    /** BITMAP x,y,bytes a row,rows,mode,data CR LF. */
    public static byte[] bitmap(int x, int y, int mode, Bitmap bitmap, BmpType type) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] dots = BitmapToByteData.invert(BitmapToByteData.dots(bitmap, type, 0, height, width, 0));
        byte[] head = ("BITMAP " + x + "," + y + "," + (width + 7) / 8 + "," + height + "," + mode + ",").getBytes();
        return ByteBuffer.allocate(head.length + dots.length + 2).put(head).put(dots).put(new byte[] {13, 10}).array();
    }
}
