package com.example.xysdk;

import static org.junit.Assert.*;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import netprinter.NetPrinter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The example's own lines, which check the values they expect, and the bytes of the image jobs, made from the
 * example's 61x250 gray RAMP and 99x301 black BLOCK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Example.RecordingUsbManager.class)
public class JobsTest {
    private final Example host = new Example();
    private List<String> lines;

    @Before
    public void start() throws Exception {
        host.start();
        lines = Files.readAllLines(Paths.get("example/calls.txt"));
        section("# Images");
    }

    /** Runs the lets and the example's lines from that heading to the next. */
    private void section(String heading) throws Exception {
        boolean in = false;
        for (String line : lines) {
            in = line.startsWith("#") ? line.startsWith(heading) : in;
            if (line.startsWith("let") || in && !line.contains("imageData")) {
                host.line(line);
            }
        }
    }

    private ByteBuffer image(String job, String image, int bitmapType) throws Exception {
        host.line(job + " {\"x\":0,\"y\":0,\"mode\":0,\"bitmapType\":" + bitmapType + ",\"imageData\":\"$" + image + "\"}");
        String data = (String) host.values.get(host.values.size() - 1);
        return ByteBuffer.wrap(Base64.decode(data, 0)).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A GS v command's head: kind '0' plain or '1' compressed, mode 0, bytes a row, rows. */
    private static void head(ByteBuffer data, char kind, int rowBytes, int rows) {
        assertEquals(0x1d | 0x76 << 8 | kind << 16, data.getInt());
        assertEquals(rowBytes, data.getShort());
        assertEquals(rows, data.getShort());
    }

    private static byte[] unpack(ByteBuffer packed, int end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (packed.position() < end) {
            int n = packed.get();
            for (int i = 0; i < (n < 0 ? 1 - n : n + 1); i++) {
                out.write(packed.array()[packed.position() + (n < 0 ? 0 : i)]);
            }
            packed.position(packed.position() + (n < 0 ? 1 : n + 1));
        }
        return out.toByteArray();
    }

    @Test
    public void tscImageThresholdsOrDithersAndCompresses() throws Exception {
        byte[] threshold = image("createTSCImageSendData", "RAMP", 1).array();
        byte[] dithered = image("createTSCImageSendData", "RAMP", 0).array();
        assertEquals("BITMAP 0,0,8,250,0,", new String(threshold, 0, 19));
        // gray below 128 (dots 0 to 31) prints in every row (TSC's bit 0); dithering varies the rows
        assertArrayEquals(new byte[] {0, 0, 0, 0, -1, -1, -1, -1, 13, 10}, Arrays.copyOfRange(threshold, 2011, 2021));
        assertFalse(Arrays.equals(Arrays.copyOfRange(dithered, 19, 27), Arrays.copyOfRange(dithered, 27, 35)));
        ByteBuffer packed = image("createTSCCompressionImageSendData", "RAMP", 1);
        assertEquals("BITMAP 0,0,61,250,0,", new String(packed.array(), 0, 20));
        assertArrayEquals(Arrays.copyOfRange(threshold, 19, 2019), unpack(packed.position(20), packed.limit() - 2));
        assertNull(host.module.stringToBitmap("not a data URI"));
    }

    @Test
    public void posImagesComeInStripsOrBands() throws Exception {
        ByteBuffer data = image("create80ImageSendData", "BLOCK", 1);
        for (int rows : new int[] {150, 150, 1}) {
            head(data, '0', 72, rows);
            // the block's dots 20 to 78 (rows 40 to 260) go to 238 + 20 = 258 on
            assertEquals(rows > 1 ? 0x3f : 0, data.get(data.position() + 72 * Math.min(100, rows - 1) + 32));
            data.position(data.position() + 72 * rows);
        }
        data = image("create58ImageSendData", "RAMP", 0);
        for (int strip = 0; strip < 5; strip++) {
            head(data, '0', 48, 50);
            data.position(data.position() + 48 * 50);
        }
        assertFalse(data.hasRemaining());
        data = image("createCompressionImageSendData", "BLOCK", 0);
        assertEquals(0x01611b, data.getShort() | data.get() << 16);
        for (int rows : new int[] {240, 61}) {
            head(data, '1', 13, rows);
            assertEquals(13 * rows, unpack(data, data.getInt() + data.position()).length);
        }
        assertEquals(0x00611b, data.getShort() | data.get() << 16);
    }

    @Test
    public void networkJobs() throws Exception {
        File received = File.createTempFile("received", ".bin");
        try (ServerSocket printer = NetPrinter.serve(9100, received)) {
            section("# Network");
        }
        assertEquals("Hello\n\u001b@\u001ba\u0001\u0010\u0004\u0001\0\0\0", new String(Files.readAllBytes(received.toPath())));
    }

    @Test
    public void bluetoothDiscoveryJobs() throws Exception {
        section("# Bluetooth discovery");
    }

    @Test
    public void bluetoothPrinterJobs() throws Exception {
        section("# Bluetooth printer");
    }

    @Test
    public void usbPrinterJobs() throws Exception {
        section("# USB printer");
    }
}
