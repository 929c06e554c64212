// Stand-in for the printer vendor's SDK: ESC/POS receipt printer commands.
package net.posprinter.utils;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.posprinter.utils.BitmapToByteData.AlignType;
import net.posprinter.utils.BitmapToByteData.BmpType;

public class DataForSendToPrinterPos80 {
    /** ESC a n: 0 left, 1 centre, 2 right. */
    public static byte[] selectAlignment(int n) {
        return new byte[] {27, 97, (byte) n};
    }

    /** GS v 0 m xL xH yL yH, dots: lines width dots wide, the bitmap no wider. */
    public static byte[] printRasterBmp(int mode, Bitmap bitmap, BmpType type, AlignType align, int width) {
        int height = bitmap.getHeight();
        byte[] dots = BitmapToByteData.dots(bitmap, type, 0, height, width, (width - bitmap.getWidth()) * align.ordinal() / 2);
        return ByteBuffer.allocate(8 + dots.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {29, 118, 48, (byte) mode}).putShort((short) ((width + 7) / 8)).putShort((short) height)
                .put(dots).array();
    }
}
