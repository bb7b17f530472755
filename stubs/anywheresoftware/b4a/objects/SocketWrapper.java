// Stand-in for B4J's jNetwork library (Socket and ServerSocket), written from this project's calls alone,
// on java.net sockets and threads.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;

public class SocketWrapper {
    private Socket socket;
    private String event;

    public void Initialize(String event) {
        this.event = event;
        socket = null;
    }

    /** Connects in the background, then raises event_connected(success); a failure is kept as the last exception. */
    public void Connect(BA ba, String host, int port, int timeoutMs) {
        new Thread(() -> {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host, port), timeoutMs);
                socket = s;
                ba.raiseLater(() -> true, event + "_connected", true);
            } catch (IOException e) {
                ba.setLastException(e);
                ba.raiseLater(() -> true, event + "_connected", false);
            }
        }).start();
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void Close() throws IOException {
        if (socket != null) socket.close();
    }

    public static class ServerSocketWrapper {
        private ServerSocket server;
        private Thread listener;
        private BA ba;
        private String event;

        /** Binds at once; throws when the port is taken. */
        public void Initialize(BA ba, int port, String event) throws IOException {
            server = new ServerSocket(port);
            this.ba = ba;
            this.event = event;
        }

        /** Accepts one client in the background, then raises event_newconnection(success, socket). */
        public void Listen() {
            ServerSocket from = server;
            listener = new Thread(() -> {
                SocketWrapper client = new SocketWrapper();
                try {
                    client.socket = from.accept();
                } catch (IOException e) {
                    ba.setLastException(e);
                }
                ba.raiseLater(() -> true, event + "_newconnection", client.socket != null, client);
            });
            listener.start();
        }

        /** Waits for the listening thread too: until it leaves accept(), the port stays bound. */
        public void Close() throws IOException, InterruptedException {
            if (server != null) server.close();
            if (listener != null) listener.join();
        }

        /** This machine's IPv4 address, or 127.0.0.1 when it has no other. */
        public String GetMyIP() throws SocketException {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(n.getInetAddresses()))
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
            return "127.0.0.1";
        }
    }
}
