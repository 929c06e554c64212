// Stand-in for the printer vendor's SDK: the service whose binder talks TCP, Bluetooth RFCOMM or USB.
package net.posprinter.service;

import android.app.Service;
import android.bluetooth.*;
import android.content.*;
import android.hardware.usb.*;
import android.os.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;

import net.posprinter.posprinterface.*;

public class PrinterService extends Service {
    private final PrinterBinder binder = new PrinterBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    static class PrinterBinder extends Binder implements IMyBinder {
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        private final LinkedList<byte[]> readBuffer = new LinkedList<>();
        private Port port;

        /** false or an exception fails. */
        private void run(TaskCallback callback, Callable<Boolean> job) {
            worker.execute(() -> {
                boolean ok;
                try {
                    ok = job.call();
                } catch (Exception e) {
                    ok = false;
                }
                if (ok) {
                    callback.OnSucceed();
                } else {
                    callback.OnFailed();
                }
            });
        }

        private void connect(TaskCallback callback, Callable<Port> open) {
            run(callback, () -> {
                close();
                port = open.call();
                return true;
            });
        }

        private boolean close() throws IOException {
            boolean open = port != null;
            if (open) {
                port.close();
                port = null;
            }
            return open;
        }

        @Override
        public void ConnectBtPort(String address, Context context, TaskCallback callback, StatusCallBack status) {
            connect(callback, () -> Port.bluetooth(address, status));
        }

        @Override
        public void ConnectNetPort(String ip, int port, TaskCallback callback) {
            connect(callback, () -> Port.net(ip, port));
        }

        @Override
        public void ConnectUsbPort(Context context, String path, TaskCallback callback) {
            connect(callback, () -> Port.usb(context, path));
        }

        @Override
        public void DisconnectCurrentPort(TaskCallback callback) {
            run(callback, this::close);
        }

        @Override
        public void WriteSendData(TaskCallback callback, ProcessData data) {
            WriteSendData(callback, false, data);
        }

        @Override
        public void WriteSendData(TaskCallback callback, boolean forReply, ProcessData data) {
            run(callback, () -> {
                if (forReply) {
                    port.received.clear();
                }
                for (byte[] bytes : data.processDataBeforeSend()) {
                    port.out.write(bytes);
                }
                return true;
            });
        }

        @Override
        public void ClearBuffer() {
            readBuffer.clear();
        }

        @Override
        public void Acceptdatafromprinter(TaskCallback callback, int seconds) {
            run(callback, () -> {
                byte[] bytes = port.received.poll(seconds, TimeUnit.SECONDS);
                return bytes != null && readBuffer.add(bytes);
            });
        }

        @Override
        public LinkedList<byte[]> ReadBuffer() {
            return readBuffer;
        }
    }

    /** A reader thread keeps what comes in, and tells status when the link ends. */
    static class Port implements Closeable {
        interface Input {
            int read(byte[] buffer) throws IOException;
        }

        interface Output {
            void write(byte[] bytes) throws IOException;
        }

        final Output out;
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        private final Closeable link;
        private volatile boolean closed;

        private Port(Input in, Output out, Closeable link, StatusCallBack status) {
            this.out = out;
            this.link = link;
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[1024];
                try {
                    for (int n; (n = in.read(buffer)) >= 0; ) {
                        received.add(Arrays.copyOf(buffer, n));
                    }
                } catch (IOException ended) {
                    // the link is gone
                }
                if (!closed && status != null) {
                    status.onDsiconnect();
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        private static Port streams(InputStream in, OutputStream out, Closeable link, StatusCallBack status) {
            return new Port(in::read, bytes -> {
                out.write(bytes);
                out.flush();
            }, link, status);
        }

        static Port net(String ip, int port) throws IOException {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), 5000);
            return streams(socket.getInputStream(), socket.getOutputStream(), socket, null);
        }

        /** On the Serial Port Profile. */
        static Port bluetooth(String address, StatusCallBack status) throws IOException {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothSocket socket = adapter.getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            adapter.cancelDiscovery();
            socket.connect();
            return streams(socket.getInputStream(), socket.getOutputStream(), socket, status);
        }

        /** The first interface's bulk endpoints; a read takes a packet. */
        static Port usb(Context context, String path) throws IOException {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            UsbDevice device = manager.getDeviceList().get(path);
            UsbDeviceConnection connection = manager.openDevice(device);
            UsbInterface usb = device.getInterface(0);
            UsbEndpoint[] bulk = new UsbEndpoint[2]; // by direction: out, in
            for (int i = 0; i < usb.getEndpointCount(); i++) {
                if (usb.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    bulk[usb.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN ? 1 : 0] = usb.getEndpoint(i);
                }
            }
            UsbRequest request = new UsbRequest();
            if (bulk[0] == null || !connection.claimInterface(usb, true) || !request.initialize(connection, bulk[1])) {
                connection.close();
                throw new IOException("no bulk endpoints on " + path);
            }
            return new Port(buffer -> {
                ByteBuffer packet = ByteBuffer.wrap(buffer, 0, bulk[1].getMaxPacketSize());
                return request.queue(packet) && connection.requestWait() == request ? packet.position() : -1;
            }, bytes -> {
                if (connection.bulkTransfer(bulk[0], bytes, bytes.length, 5000) != bytes.length) {
                    throw new IOException("USB write failed");
                }
            }, () -> {
                request.close();
                connection.close();
            }, null);
        }

        @Override
        public void close() throws IOException {
            closed = true;
            link.close();
        }
    }
}
