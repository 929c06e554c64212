/*
 * Keeps a running list of found Bluetooth devices as JSON entries in a list shared by reference
 * with its creator, and sends the whole list through one kept-alive callback on every broadcast it
 * receives.
 */
package net.selrivo.printdemo;

import android.bluetooth.BluetoothDevice;
import android.content.*;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;

/**
 * Adds each device that discovery finds to the scan's list and reports the list, once more when discovery ends.
 */
public class DeviceReceiver extends BroadcastReceiver {
    private List<JSONObject> jsonArray;
    private final UniJSCallback callback;

    public DeviceReceiver(List<JSONObject> jsonArray, UniJSCallback callback) {
        this.jsonArray = jsonArray;
        this.callback = callback;
    }

    /**
     * Later broadcasts append to and report the new list, and the old one is no longer touched.
     */
    public void setJsonArray(List<JSONObject> jsonArray) {
        this.jsonArray = jsonArray;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action appends nothing but still falls through to the report, so the page gets
        // the list unchanged.
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", device.getAddress());
            jsonObject.put("name", device.getName());
            jsonObject.put("isBund", false);
            jsonArray.add(jsonObject);
        }
        callback.invokeAndKeepAlive(jsonArray); // and on ACTION_DISCOVERY_FINISHED
    }
}
