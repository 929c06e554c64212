package com.example.xysdk;

import static org.junit.Assert.*;

import android.util.Base64;

import java.io.*;
import java.net.ServerSocket;
import java.nio.*;
import java.nio.file.*;
import java.util.*;

import netprinter.NetPrinter;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The example's lines, which check their values, and the image jobs' bytes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Example.RecordingUsbManager.class)
public class JobsTest {
    private final Example host = new Example();

    @Before
    public void start() throws Exception {
        host.start();
        section("# Images"); // the lets: RAMP, a 61x250 gray ramp (dithered), BLOCK, a 99x301 block
    }

    /** The lets, and the lines from that heading to the next but image jobs. */
    private void section(String heading) throws Exception {
        boolean in = false;
        for (String line : Files.readAllLines(Paths.get("example/calls.txt"))) {
            in = line.startsWith("#") ? line.startsWith(heading) : in;
            if (line.startsWith("let") || in && !line.startsWith("create")) {
                host.line(line);
            }
        }
    }

    private ByteBuffer image(String job, String image) throws Exception {
        host.line(job + " $" + image);
        return ByteBuffer.wrap(Base64.decode((String) host.values.get(host.values.size() - 1), 0))
                .order(ByteOrder.LITTLE_ENDIAN);
    }

    /** GS v kind ('0' plain, '1' compressed) mode 0, bytes a row, rows. */
    private static void head(ByteBuffer data, char kind, int rowBytes, int rows) {
        assertEquals(0x1d | 0x76 << 8 | kind << 16, data.getInt());
        assertEquals(rowBytes, data.getShort());
        assertEquals(rows, data.getShort());
    }

    @Test
    public void tscImagesDitherThresholdAndCompress() throws Exception {
        byte[] dithered = image("createTSCImageSendData", "RAMP").array();
        assertEquals("BITMAP 0,0,8,250,0,", new String(dithered, 0, 19));
        assertFalse(Arrays.equals(Arrays.copyOfRange(dithered, 19, 27), Arrays.copyOfRange(dithered, 27, 35)));
        byte[] packed = image("createTSCCompressionImageSendData", "BLOCK").array();
        assertEquals("BITMAP 8,8,99,301,0,", new String(packed, 0, 20));
        assertEquals("\r\n", new String(packed, packed.length - 2, 2));
        assertNull(host.module.stringToBitmap("not a data URI"));
    }

    @Test
    public void posImagesComeInStripsOrBands() throws Exception {
        ByteBuffer data = image("create80ImageSendData", "BLOCK");
        assertEquals(0x3f, data.get(8 + 72 * 100 + 32)); // the block's dot 20 is dot 238 + 20 in 576
        for (int rows : new int[] {150, 150, 1}) {
            head(data, '0', 72, rows);
            data.position(data.position() + 72 * rows);
        }
        data = image("create58ImageSendData", "RAMP");
        head(data.position(4 * (8 + 48 * 50)), '0', 48, 50);
        assertEquals(48 * 50, data.remaining());
        data = image("createCompressionImageSendData", "BLOCK");
        assertEquals(0x01611b, data.getShort() | data.get() << 16);
        for (int rows : new int[] {240, 61}) {
            head(data, '1', 13, rows);
            data.position(data.getInt() + data.position());
        }
        assertEquals(0x00611b, data.getShort() | data.get() << 16);
    }

    @Test
    public void networkJobs() throws Exception {
        File received = File.createTempFile("received", ".bin");
        try (ServerSocket printer = NetPrinter.serve(9100, received)) {
            section("# Network");
        }
        assertEquals("Hello\n\u001b@\u001ba\u0001\u0010\u0004\u0001\0\0\0", Files.readString(received.toPath()));
    }

    @Test
    public void bluetoothAndUsbJobs() throws Exception {
        section("# Bluetooth");
        section("# USB");
    }
}
