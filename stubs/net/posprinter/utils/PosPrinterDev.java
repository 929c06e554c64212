// Stand-in for the printer vendor's SDK: lists attached USB devices.
package net.posprinter.utils;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class PosPrinterDev {
    /** Their path names, which ConnectUsbPort takes. */
    public static List<String> GetUsbPathNames(Context context) {
        return new ArrayList<>(((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().keySet());
    }
}
