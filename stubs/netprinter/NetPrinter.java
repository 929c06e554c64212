// Stand-in for a network printer: on loopback, it appends what it receives to a file and answers the status request
// DLE EOT n with 0x12 (online, no error). Start: java -cp target/classes netprinter.NetPrinter FILE
package netprinter;

import java.io.*;
import java.net.*;

public class NetPrinter {
    public static void main(String[] args) throws IOException {
        serve(9100, new File(args[0]));
    }

    public static ServerSocket serve(int port, File received) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept(); InputStream in = client.getInputStream();
                        OutputStream out = client.getOutputStream();
                        OutputStream file = new FileOutputStream(received, true)) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        file.write(buffer, 0, n);
                        for (int i = 0; i + 2 < n; i++) {
                            if (buffer[i] == 16 && buffer[i + 1] == 4) {
                                out.write(0x12);
                            }
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
        return server;
    }
}
