/*
 * Drives a module as a uni-app page would, from a script file read line by line: each line becomes
 * a reflective call, a text substitution or a simulated Android event. After each line, line()
 * runs the main looper until callbacks stop arriving, and it can then compare the first new
 * callback value with the expected JSON. Every callback appends to one shared values list. start()
 * must run before line(), since it binds the printer service and gives the module its page.
 */
package com.example.xysdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.*;
import android.content.*;
import android.hardware.usb.*;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import net.posprinter.service.PrinterService;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * The start: plays the uni-app host. A line of the file -Dcalls names is a call: a method, then JSON arguments,
 * comma-separated; callbacks print each value. "=> JSON" ends a line whose first value must be that; "let NAME
 * TEXT" puts TEXT for $NAME. "os" lines play Android: bluetooth on|off, bonded|found ADDRESS NAME, finished, usb
 * PATH, reply bluetooth|usb BASE64 (the printer answers), drop bluetooth; and give a value: started (the activity
 * asked for), discovering, received bluetooth|usb (what the printer got).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Example.RecordingUsbManager.class)
public class Example {
    /**
     * Every callback value in arrival order. line() takes its size before a line runs so it can
     * find the first value that line produced, and the list type lets callback threads append
     * while that size is read.
     */
    final List<Object> values = new CopyOnWriteArrayList<>();
    private final Map<String, String> names = new HashMap<>();
    /**
     * Accumulated because setBondedDevices replaces the adapter's set, so each "bonded" line adds
     * to the earlier ones.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<>();
    xysdk module;

    /** Keeps the connection the module opened: the printer's end. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        /**
         * Static so that os() can reach it without the shadow instance; it holds only the most
         * recently opened device's connection.
         */
        static UsbDeviceConnection opened;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Returns the same connection it records, so the module's port and os() work on one
            // shadow connection.
            return opened = super.openDevice(device);
        }
    }

    /** Android starts the printer service when it is bound. */
    @Before
    public void start() {
        var app = RuntimeEnvironment.getApplication();
        // A real service instance's binder is registered, so binding to PrinterService from the
        // app delivers it to the ServiceConnection once the main looper runs.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PrinterService.class),
                Robolectric.setupService(PrinterService.class).onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // A created, started and resumed activity; broadcasts for the module are sent through it.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new xysdk();
        // Both page fields return this activity, and os() casts mWXSDKInstance's context back to
        // Activity.
        module.mUniSDKInstance = module.mWXSDKInstance = () -> page;
    }

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line(line);
        }
    }

    void line(String line) throws Exception {
        // Skipped lines are neither echoed nor waited on.
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        System.out.println("> " + line);
        // Substitution happens before splitting, so $NAME also works in the expected half and in
        // os arguments.
        for (Map.Entry<String, String> name : names.entrySet()) {
            line = line.replace("$" + name.getKey(), name.getValue());
        }
        String[] expected = line.split(" => ");
        // Only the first space splits, so JSON arguments keep their inner spaces.
        String[] words = expected[0].split(" ", 2);
        int before = values.size();
        if (words[0].equals("let")) {
            // TEXT is only the first word after NAME: "let X a b" stores "a".
            names.put(words[1].split(" ")[0], words[1].split(" ")[1]);
        } else if (words[0].equals("os")) {
            os(words[1].split(" "));
        } else {
            call(words[0], words.length > 1 ? words[1] : "");
        }
        // With nothing expected and no callbacks, the first round runs because seen starts at -1,
        // and the second round stops, so one looper idle and 300 ms is the minimum. When an
        // expected value is missing, up to 40 rounds of 300 ms are spent.
        for (int seen = -1, wait = 0; seen != values.size() || expected.length > 1 && seen == before && wait < 40; wait++) {
            seen = values.size(); // waits while callbacks come, and up to 12 s for an expected one
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(300);
        }
        if (expected.length > 1) {
            // The line itself is the assertion message, and no new value compares as "".
            Assert.assertEquals(expected[0], expected[1], values.size() > before ? JSON.toJSONString(values.get(before)) : "");
        }
    }

    private void call(String name, String arguments) throws Exception {
        // The brackets turn "1, \"a\"" into a two-element list; an empty argument string gives an
        // empty list.
        List<Object> given = JSON.parseArray("[" + arguments + "]");
        // Every annotated public method with that name is invoked, so each overload gets the same
        // arguments.
        for (Method method : xysdk.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Object[] args = new Object[method.getParameterCount()];
                for (int i = 0, next = 0; i < args.length; i++) {
                    // Callback parameters consume no given value and each gets its own printer; a
                    // method with more other parameters than given values throws
                    // IndexOutOfBoundsException here.
                    args[i] = method.getParameterTypes()[i] == UniJSCallback.class ? printer(name) : given.get(next++);
                }
                try {
                    method.invoke(module, args);
                } catch (InvocationTargetException e) {
                    // Only exceptions thrown inside the module are printed; a type mismatch in the
                    // arguments makes invoke throw and fails the test.
                    System.out.println(name + " threw " + e.getCause());
                }
            }
        }
    }

    private UniJSCallback printer(String name) {
        return data -> {
            System.out.println(name + " -> " + JSON.toJSONString(data));
            values.add(data);
        };
    }

    private void os(String[] words) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothSocket socket = shadowOf(adapter.getRemoteDevice("00:00:00:00:00:00")
                .createRfcommSocketToServiceRecord(null)); // the one socket Robolectric hands out
        // Set only for "reply usb" and "received usb"; otherwise these act on the Bluetooth
        // socket.
        ShadowUsbDeviceConnection usb = words.length > 1 && words[1].equals("usb") ? shadowOf(RecordingUsbManager.opened) : null;
        Activity page = (Activity) module.mWXSDKInstance.getContext();
        // "received" reports at most 64 bytes, from a single read.
        byte[] got = new byte[64];
        switch (words[0]) {
            // Any word but "on" turns the adapter off.
            case "bluetooth" -> shadowOf(adapter).setEnabled(words[1].equals("on"));
            case "bonded" -> {
                bonded.add(device(words));
                shadowOf(adapter).setBondedDevices(bonded);
            }
            // Receivers registered on the activity get this when line() idles the main looper
            // afterwards.
            case "found" -> page.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(words)));
            case "finished" -> page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            case "usb" -> attachUsbPrinter(words[1]);
            case "reply" -> {
                if (usb != null) {
                    // Goes to the shadow connection's incoming data, which the module's USB read
                    // request takes.
                    usb.writeIncomingData(Base64.decode(words[2], 0));
                } else {
                    socket.getInputStreamFeeder().write(Base64.decode(words[2], 0));
                    socket.getInputStreamFeeder().flush();
                }
            }
            // Ending the input stream makes the port's reader see end of stream, which it reports
            // as a dropped link unless the port was closed first.
            case "drop" -> socket.getInputStreamFeeder().close();
            // Each call takes one started intent off the shadow's queue, and null when none
            // remains.
            case "started" -> printer("os").invoke(Objects.toString(shadowOf(page).getNextStartedActivity(), null));
            case "discovering" -> printer("os").invoke(adapter.isDiscovering());
            case "received" -> printer("os").invoke(Base64.encodeToString(got, 0, usb != null
                    ? usb.getOutgoingDataStream().read(got) : socket.getOutputStreamSink().read(got), Base64.NO_WRAP));
        }
    }

    private static BluetoothDevice device(String[] words) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(words[1]);
        shadowOf(device).setName(words[2]);
        return device;
    }

    /** A USB printer: bulk endpoints in (1-byte packets) and out. */
    private static void attachUsbPrinter(String path) {
        // Interface class 7 is the USB printer class.
        UsbInterface usb = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // Both endpoints are bulk (type 2). The port sizes each read to the IN endpoint's max
        // packet size, so with 1 here a reply arrives as one-byte entries.
        usb.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 1, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usb});
        UsbDevice device = new UsbDevice.Builder(path, 1, 2, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // true grants permission, so openDevice succeeds without a permission request.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }
}
