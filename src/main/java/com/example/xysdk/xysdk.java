/*
 * A uni-app JavaScript module for receipt and label printers. It turns base64 data-URL images into
 * printer command bytes, either TSC BITMAP commands or the Pos80 raster and compressed formats,
 * and returns them as base64 strings. It also finds Bluetooth devices and connects over Bluetooth,
 * network or USB through the binder held by the PrinterUtil singleton. Once connected, it writes
 * base64-decoded bytes to the printer and can read a reply. Calls depend on shared fields: openBLE
 * must run before the scan methods, addFindBluetoothDeviceCallback before startScanBluetooth, and
 * addCallback before disconnect if its result should be reported.
 */
package com.example.xysdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.StatusCallBack;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.utils.BitmapProcess;
import net.posprinter.utils.BitmapToByteData;
import net.posprinter.utils.BitmapToByteData.BmpType;
import net.posprinter.utils.DataForSendToPrinterPos80;
import net.posprinter.utils.DataForSendToPrinterTSC;
import net.posprinter.utils.PosPrinterDev;
import net.selrivo.printdemo.DeviceReceiver;
import net.selrivo.printdemo.PrinterUtil;

public class xysdk extends UniModule {

    /**
     * Set only by openBLE, and dereferenced without a check by startScanBluetooth and
     * stopScanBluetooth, so openBLE has to come first.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by addFindBluetoothDeviceCallback. startScanBluetooth reports bonded devices through it
     * and also hands it to the receiver, so it must be registered before any scan.
     */
    private UniJSCallback findDeviceCallback;
    /**
     * Set by addCallback; only disconnect reports through it, and it skips reporting while this is
     * null.
     */
    private UniJSCallback callback;
    /**
     * Stays null until the first scan registers a receiver, and becomes null again after
     * onActivityDestroy unregisters it.
     */
    private DeviceReceiver btReceiver;

    @UniJSMethod(uiThread = false)
    public void addCallback(UniJSCallback callback) {
        this.callback = callback;
    }

    @UniJSMethod
    public void init() {
        // The connection methods read the binder from this same singleton and return early while
        // getMyBinder() is null.
        PrinterUtil.getInstance().init(mUniSDKInstance.getContext());
    }


    @UniJSMethod(uiThread = false)
    public void createTSCImageSendData(JSONObject data, final UniJSCallback callback) {
        // getInteger gives an Integer, so unboxing to int throws if x, y, mode or bitmapType is
        // missing from the JSON.
        int x = data.getInteger("x"); //打印图片的起始x坐标
        int y = data.getInteger("y");
        int mode = data.getInteger("mode");
        int bitmapType = data.getInteger("bitmapType");

        // stringToBitmap returns null for any input it can't decode, and the caller then gets null
        // instead of a string.
        Bitmap bitmap = stringToBitmap(data.getString("imageData"));
        if (bitmap == null) {
            callback.invoke(null);
            return;
        }
        // Only 0 selects Dithering; any other value, such as 1 or 2, selects Threshold.
        BmpType bmpType = bitmapType == 0 ? BmpType.Dithering : BmpType.Threshold;
        //生成tsc打印点阵指令
        byte[] bitmapData = DataForSendToPrinterTSC.bitmap(x, y, mode, bitmap, bmpType);

        // NO_WRAP keeps the output on one line with no inserted line breaks.
        callback.invoke(Base64.encodeToString(bitmapData, Base64.NO_WRAP));
    }

    @UniJSMethod(uiThread = false)
    public void createTSCCompressionImageSendData(JSONObject data, final UniJSCallback callback) {
        int x = data.getInteger("x"); //打印图片的起始x坐标
        int y = data.getInteger("y");
        int mode = data.getInteger("mode");

        Bitmap bitmap = this.stringToBitmap(data.getString("imageData"));
        if (bitmap == null) {
            callback.invoke(null);
            return;
        }
        // The image is first converted with convertToBMW at 127.5. The whole height, from row 0,
        // is then compressed in a single call, with true as the last flag, unlike the false used
        // in the Pos80 compressed path.
        bitmap = BitmapToByteData.convertToBMW(bitmap, 127.5f);
        byte[] pixelData = BitmapToByteData.makeCompress(bitmap, 0, bitmap.getHeight(), mode, true);
        // For example, x=10, y=20, a 200x100 bitmap and mode 3 give "BITMAP 10,20,200,100,3,"
        // directly followed by the compressed bytes.
        String header = "BITMAP " + x + "," + y + "," + bitmap.getWidth() + "," + bitmap.getHeight() + "," + mode + ",";

        // The command ends with CR LF (13, 10), so the total length is the header length plus the
        // pixel byte count plus 2.
        byte[] bitmapData = byteMerger(byteMerger(header.getBytes(), pixelData), new byte[]{13, 10});

        callback.invoke(Base64.encodeToString(bitmapData, Base64.NO_WRAP));
    }
        @UniJSMethod(uiThread = false)
        public void create80ImageSendData(JSONObject data, final UniJSCallback callback) {
            // Starts empty so that the first merge simply copies the first strip's raster.
            byte[] bitmapData = new byte[0];

            int mode = data.getInteger("mode");
            int bitmapType = data.getInteger("bitmapType");
            Bitmap bitmap = stringToBitmap(data.getString("imageData"));
            if (bitmap == null) {
                callback.invoke(null);
                return;
            }
            BmpType bmpType = bitmapType == 0 ? BmpType.Dithering : BmpType.Threshold;

            //将bitmap切割成薄条
            List<Bitmap> bitmaplist = BitmapProcess.cutBitmap(150, bitmap);
            // cutBitmap splits the image into strips at 150 and converts each strip separately,
            // centered with the width argument 576. The results are concatenated in strip order,
            // so the printer receives them top to bottom.
            for (int i = 0; i < bitmaplist.size(); i++) {
                //生成对应切割后bitmap的打印点阵数据
                byte[] raster = DataForSendToPrinterPos80.printRasterBmp(mode, bitmaplist.get(i), bmpType, BitmapToByteData.AlignType.Center, 576);
                bitmapData = byteMerger(bitmapData, raster);
            }
            //返回生成的点阵数据
            callback.invoke(Base64.encodeToString(bitmapData,Base64.NO_WRAP));
    }

    @UniJSMethod(uiThread = false)
    public void createCompressionImageSendData(JSONObject data, final UniJSCallback callback) {
        byte[] bitmapsdata = new byte[0];
        // Alignment is set to 1 before the image bytes and set back to 0 after the last band.
        bitmapsdata = this.byteMerger(bitmapsdata, DataForSendToPrinterPos80.selectAlignment(1));
        int mode = data.getInteger("mode");
        Bitmap bitmap = this.stringToBitmap(data.getString("imageData"));
        if (bitmap == null) {
            callback.invoke(null);
            return;
        }
        bitmap = BitmapToByteData.convertToBMW(bitmap, 127.5f);
        int heightCount = bitmap.getHeight();
        int offset = 0;
        int bandHeight = 240;
        // Bands of at most 240 rows. For a 500-row image the loop compresses rows 0–239, 240–479
        // and 480–499, while heightCount goes 500, 260, 20, then -220, which ends the loop.
        while (heightCount > 0) {
            int min = Math.min(heightCount, bandHeight);
            byte[] bitData = BitmapToByteData.makeCompress(bitmap, offset, min, mode, false);
            bitmapsdata = this.byteMerger(bitmapsdata, bitData);
            // Both counters move by the full band height. heightCount may go negative after the
            // last partial band, which ends the loop, and the last band's size was already capped
            // by min.
            heightCount -= bandHeight;
            offset += bandHeight;
        }
        bitmapsdata = this.byteMerger(bitmapsdata, DataForSendToPrinterPos80.selectAlignment(0));
        callback.invoke(Base64.encodeToString(bitmapsdata, Base64.NO_WRAP));
    }

    @UniJSMethod(uiThread = false)
    public void create58ImageSendData(JSONObject data, final UniJSCallback callback) {
        int mode = data.getInteger("mode");
        int bitmapType = data.getInteger("bitmapType");
        Bitmap bitmap = stringToBitmap(data.getString("imageData"));
        if (bitmap == null) {
            callback.invoke(null);
            return;
        }
        BmpType bmpType = bitmapType ==0? BmpType.Dithering : BmpType.Threshold;
        //将bitmap切割成薄条
        List<Bitmap> bitmaplist = BitmapProcess.cutBitmap(50, bitmap);
        byte[] bitmapData = new byte[0];
        // Same strip-and-merge scheme as the 80 path, but with strips at 50 and a width argument
        // of 384.
        for (int i = 0; i < bitmaplist.size(); i++) {
            byte[] raster =DataForSendToPrinterPos80.printRasterBmp(mode, bitmaplist.get(i), bmpType, BitmapToByteData.AlignType.Center, 384);
            bitmapData = byteMerger(bitmapData, raster);
        }
        // 将二进制数组编码成Base64字符串
        String base64String =  Base64.encodeToString(bitmapData,Base64.NO_WRAP);
        callback.invoke(base64String);
    }

    /**
     * Expects a data URL such as "data:image/png;base64,<payload>" and decodes only the text after
     * the first comma. A null input, a missing comma, bad base64 or an exception from the decoder
     * all end in null. decodeByteArray also returns null for bytes that aren't an image.
     */
    public Bitmap stringToBitmap(String base64) {
        try {
                // Takes only element 1, so anything after a second comma is dropped.
                String src = base64.split(",")[1];
                byte[] decode = Base64.decode(src, Base64.NO_WRAP);
                return BitmapFactory.decodeByteArray(decode, 0, decode.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a new array with first followed by second; for example, 3 bytes and 2 bytes give 5
     * bytes. Neither input is changed.
     */
    public byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }


    @UniJSMethod(uiThread = false)
    public void openBLE(final UniJSCallback callback) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 如果蓝牙当前未开启，提示用户开启蓝牙
        if (!bluetoothAdapter.isEnabled()) {
            // This only asks the system to enable Bluetooth, using request code 1. No result is
            // read here, and the callback isn't invoked.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(enableBtIntent, 1);
        }
    }

    @UniJSMethod(uiThread = false)
    public void startScanBluetooth(final UniJSCallback callback) {
        // Discovery is started only when it isn't already running, so repeated scans don't restart
        // it.
        if (!bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.startDiscovery();
        }
        List<JSONObject> jsonArray = new ArrayList<JSONObject>();
        // Bonded devices are listed right away with isBund true, before any discovery broadcast
        // arrives.
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        if (devices.size() > 0) {
            for (BluetoothDevice device : devices) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", device.getAddress());
                    jsonObject.put("name", device.getName());
                    jsonObject.put("isBund", true);
                    jsonArray.add(jsonObject);
                    Log.d("废物1",jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // invokeAndKeepAlive keeps the callback usable, so the receiver can invoke it again as
        // devices are found.
        findDeviceCallback.invokeAndKeepAlive(jsonArray);
        // 注册蓝牙广播接收器
        if (btReceiver == null) {
            // The receiver is created and registered once a page, for both device-found and
            // discovery-finished broadcasts. Later scans only swap its list, so it is never
            // registered twice.
            btReceiver = new DeviceReceiver(jsonArray, findDeviceCallback);
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            IntentFilter doneFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mWXSDKInstance.getContext().registerReceiver(btReceiver, filter);
            mWXSDKInstance.getContext().registerReceiver(btReceiver, doneFilter);
        } else {
            btReceiver.setJsonArray(jsonArray);
        }
    }

    @Override
    public void onActivityDestroy() {
        // One unregisterReceiver call removes the receiver for both filters it was registered
        // with. Clearing the field lets the next scan register a fresh receiver.
        if (btReceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(btReceiver);
            btReceiver = null;
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopScanBluetooth() {
        bluetoothAdapter.cancelDiscovery();
    }


    @UniJSMethod(uiThread = false)
    public void connectBluetooth(JSONObject opt, final UniJSCallback callback) {
        // Without a binder the method returns without ever calling back.
        if (PrinterUtil.getInstance().getMyBinder() == null) {
            Log.i("mytest", "getMyBinder() = null");
            return;
        }
        String address = opt.getString("id");
        PrinterUtil.getInstance().getMyBinder().ConnectBtPort(address, mWXSDKInstance.getContext(), new TaskCallback() {
            @Override
            public void OnSucceed() {
                callback.invoke(true);
            }

            @Override
            public void OnFailed() {
                callback.invoke(false);
            }
        }, new StatusCallBack() {
            // On a dropped link the same callback receives
            // {"actionCode":"CONN_STATE_DISCONN","info":{"type":1}} instead of a boolean.
            @Override
            public void onDsiconnect() {
                JSONObject disObj = new JSONObject();
                JSONObject info = new JSONObject();
                try {
                    disObj.put("actionCode", "CONN_STATE_DISCONN");
                    info.put("type", 1);
                    disObj.put("info", info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.invoke(disObj);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void addFindBluetoothDeviceCallback(final UniJSCallback callback) {
        findDeviceCallback = callback;
        // The callback fires at once with a fixed string and stays alive for the later device
        // lists from startScanBluetooth.
        findDeviceCallback.invokeAndKeepAlive("1234567890");
    }

    @UniJSMethod(uiThread = true)
    public void connectWifi(JSONObject opt, final UniJSCallback callback) throws JSONException {
        String ip = opt.getString("ip");
        // The port is fixed at 9100, and only the IP comes from the options.
        int port = 9100;
        if (PrinterUtil.getInstance().getMyBinder() == null) {
            return;
        }
        PrinterUtil.getInstance().getMyBinder().ConnectNetPort(ip, port, new TaskCallback() {
            @Override
            public void OnSucceed() {
                callback.invoke(true);
            }

            @Override
            public void OnFailed() {

                callback.invoke(false);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void getUSBList(final UniJSCallback callback) {
        List<String> usbDeviceList = PosPrinterDev.GetUsbPathNames(mWXSDKInstance.getContext());
        // A null result is replaced with an empty list, so the script side always receives an
        // array.
        if (usbDeviceList == null) {
            usbDeviceList = new ArrayList<>();
        }
        callback.invoke(usbDeviceList);
    }

    @UniJSMethod(uiThread = true)
    public void connectUSB(JSONObject opt, final UniJSCallback callback) {
        String usbPath = opt.getString("key");
        if (PrinterUtil.getInstance().getMyBinder() == null) {
            return;
        }
        PrinterUtil.getInstance().getMyBinder().ConnectUsbPort(mWXSDKInstance.getContext(), usbPath, new TaskCallback() {
            @Override
            public void OnSucceed() {
                callback.invoke(true);
            }

            @Override
            public void OnFailed() {
                callback.invoke(false);

            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void disconnect(String type) {
        if (PrinterUtil.getInstance().getMyBinder() == null) {
            return;
        }
        // Both outcomes fill this object with isSuccess true or false before reporting it.
        JSONObject data = new JSONObject();
        PrinterUtil.getInstance().getMyBinder().DisconnectCurrentPort(new TaskCallback() {
            @Override
            public void OnSucceed() {
                try {
                    data.put("isSuccess",true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This uses the module field set by addCallback, not a parameter, so nothing is
                // reported unless addCallback ran first.
                if (callback != null) {
                    callback.invoke(data);
                }
            }

            @Override
            public void OnFailed() {
                try {
                    data.put("isSuccess",false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.invoke(data);
                }
            }
        });
    }


    @UniJSMethod(uiThread = false)
    public void sendData(final JSONObject options, final UniJSCallback callback) {
        String data = options.getString("data");
        int connectType = options.getInteger("connectType");
        // Every CR LF pair is removed before decoding, so the base64 text is passed to the decoder
        // as one unbroken string.
        String dataStr = data.replace("\r\n", "");
        byte[] finalBytes = Base64.decode(dataStr,Base64.NO_WRAP);
        PrinterUtil.getInstance().getMyBinder().WriteSendData(new TaskCallback() {
            @Override
            public void OnSucceed() {
                callback.invoke(true);
            }

            @Override
            public void OnFailed() {
               callback.invoke(false);
            }
        }, new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                // The whole decoded payload is sent as a single chunk in a one-element list.
                List<byte[]> list = new ArrayList<byte[]>();
                list.add(finalBytes);
                return list;
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void sendDataWithCallback(final JSONObject options, int printtimes, final UniJSCallback callback) {
        String data = options.getString("data");
        int connectType = options.getInteger("connectType");
        String dataStr = data.replace("\r\n", "");
        byte[] finalBytes = Base64.decode(dataStr,Base64.NO_WRAP);
        PrinterUtil.getInstance().getMyBinder().WriteSendData(new TaskCallback() {
            @Override
            public void OnSucceed() {
                callback.invoke(true);
            }

            @Override
            public void OnFailed() {
                callback.invoke(false);
            }
        }, new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                List<byte[]> list = new ArrayList<byte[]>();
                list.add(finalBytes);
                return list;
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void readByCmd(final JSONObject options, final UniJSCallback callback) {
        String cmd = options.getString("cmd");
        String dataStr = cmd.replace("\r\n", "");
        byte[] finalBytes = Base64.decode(dataStr,Base64.NO_WRAP);
        // Two stages: the command is written first, and only after it succeeds does the method
        // read from the printer. A failure at either stage makes the callback receive null.
        PrinterUtil.getInstance().getMyBinder().WriteSendData(new TaskCallback() {
            @Override
            public void OnSucceed() {
                // The buffer is cleared before data is accepted, with 10 passed to
                // Acceptdatafromprinter. The last entry of ReadBuffer is then taken as the reply.
                PrinterUtil.getInstance().getMyBinder().ClearBuffer();
                PrinterUtil.getInstance().getMyBinder().Acceptdatafromprinter(new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        byte[] last = PrinterUtil.getInstance().getMyBinder().ReadBuffer().getLast();
                        // The reply bytes are returned as a single-line base64 string, matching
                        // the format the sending methods accept.
                        callback.invoke(Base64.encodeToString(last,Base64.NO_WRAP));
                    }
                    @Override
                    public void OnFailed() {
                        callback.invoke(null);
                    }
                }, 10);
            }
            @Override
            public void OnFailed() {
                callback.invoke(null);
            }
        }, true, new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                List<byte[]> list = new ArrayList<byte[]>();
                list.add(finalBytes);
                return list;
            }
        });
    }
}
