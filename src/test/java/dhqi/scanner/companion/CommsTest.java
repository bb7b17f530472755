/*
 * Tests drive comms from both ends: as a server on a free port and as a client of a loopback
 * ServerSocket, with plain sockets playing the peer. Calls into comms go through on(), so they run
 * on the same single event thread as its events. CommsTest is itself the callback target under the
 * event name "c": each _c_ sub pushes a line onto events, and await() consumes lines until the
 * expected one turns up. The main test instead redirects System.out and polls the log, since main
 * only logs what it receives.
 */
package dhqi.scanner.companion;

import static org.junit.jupiter.api.Assertions.*;

import anywheresoftware.b4a.BA;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** The jobs through comms and main on the event thread, with a real loopback socket on the other side. */
public class CommsTest {
    /**
     * Filled on the event thread and drained by the test thread, hence a thread-safe queue.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    comms link;
    Socket peer;
    boolean sendOnConnect;

    // The subs that comms calls for the event name "c".
    public void _c_servergotip(String ip, long port) { events.add("GotIP " + ip + ":" + port); }
    /**
     * Sending from inside the connected event checks that the stream already works when Connected
     * true is raised.
     */
    public void _c_connected(boolean on) throws Exception {
        events.add("Connected " + on);
        if (on && sendOnConnect) link._sendstring("early");
    }
    public void _c_disconnected() { events.add("Disconnected"); }
    public void _c_datareceived(String text) { events.add("Data " + text); }
    /**
     * The trailing boolean records whether the sender passed in is this very link.
     */
    public void _c_datareceivedsender(String text, comms from) { events.add("Sender " + text + " " + (from == link)); }
    public void _c_datareceivedbytes(byte[] data) { events.add("Bytes " + new String(data)); }
    public void _c_datareceivedbytessender(byte[] data, comms from) { events.add("BytesSender " + new String(data) + " " + (from == link)); }

    /**
     * Runs the call on the event thread and waits at most 5 seconds, so calls to comms never
     * overlap its events; a stall throws a TimeoutException.
     */
    static <T> T on(Callable<T> call) throws Exception {
        return BA.loop.submit(call).get(5, TimeUnit.SECONDS);
    }

    /**
     * Lines before the match are thrown away, so awaiting a later event first loses earlier ones;
     * it fails once 5 seconds pass with no new line.
     */
    void await(String event) throws InterruptedException {
        for (String e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) if (e.equals(event)) return;
        fail("no event " + event);
    }

    /**
     * A 5 second read timeout makes a missing reply throw instead of hanging the test.
     */
    static Socket dial(int port) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        s.setSoTimeout(5000);
        return s;
    }

    /**
     * readNBytes blocks for exactly n bytes, returning fewer only if the stream ends first.
     */
    static String read(Socket s, int n) throws IOException {
        return new String(s.getInputStream().readNBytes(n));
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static comms initialized() throws Exception {
        comms c = new comms();
        c._initialize(null);
        return c;
    }

    void serve(int port) throws Exception {
        link = on(CommsTest::initialized);
        on(() -> { link._initializeconnecttome(this, port, "c"); return ""; });
    }

    /**
     * The callback is set before connecting so the connected event reaches this object.
     */
    void connect(ServerSocket server) throws Exception {
        link = on(CommsTest::initialized);
        on(() -> link._setcallback(this, "c"));
        on(() -> link._connect("127.0.0.1", server.getLocalPort()));
        peer = server.accept();
        peer.setSoTimeout(5000);
        await("Connected true");
    }

    /**
     * Polls up to 50 times at 100 ms, about 5 seconds in all.
     */
    static void awaitLog(ByteArrayOutputStream log, String line) throws InterruptedException {
        for (int i = 0; i < 50 && !log.toString().contains(line); i++) Thread.sleep(100);
        assertTrue(log.toString().contains(line), line);
    }

    @Test
    public void mainSkipsATakenPortAndLogsEachMessageEvenWhenSplit() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // LogImpl prints to System.out, so the log can only be checked here.
        System.setOut(new PrintStream(log, true));
        // Holding this port open forces main to serve from a higher one, which the assertion
        // checks.
        try (ServerSocket taken = new ServerSocket(0)) {
            main.main(new String[] {String.valueOf(taken.getLocalPort())});
            String port = on(() -> main._comms._getport());
            assertTrue(Integer.parseInt(port) > taken.getLocalPort());
            awaitLog(log, ":" + port);
            try (Socket s = dial(Integer.parseInt(port))) {
                assertEquals("Ok<EOD>", read(s, 7));
                OutputStream to = s.getOutputStream();
                to.write("hel".getBytes());
                // The pause makes "hel" and "lo<EOD>" arrive as separate reads, so the log shows
                // the parts are joined before the marker ends the message.
                Thread.sleep(200);
                to.write("lo<EOD>".getBytes());
                awaitLog(log, "Received: hello");
                to.write("world<EOD>".getBytes());
                awaitLog(log, "Received: world");
            }
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void serverGreetsEachClientAndReportsItsLeaving() throws Exception {
        int port = freePort();
        serve(port);
        await("GotIP " + on(() -> link._getmyip()) + ":" + port);
        assertEquals(String.valueOf(port), on(() -> link._getport()));
        try (Socket s = dial(port)) {
            assertEquals("Ok<EOD>", read(s, 7));
            await("Connected true");
            s.getOutputStream().write("hi<EOD>".getBytes());
            await("Data hi");
            await("Sender hi true");
        }
        // Closing the client raises Connected false and then Disconnected, in that order.
        await("Connected false");
        await("Disconnected");
        // A second client also gets the greeting, so the server listens again after a client
        // leaves.
        try (Socket s = dial(port)) {
            assertEquals("Ok<EOD>", read(s, 7));
            await("Connected true");
        }
    }

    @Test
    public void connectRaisesConnectedOnceTheStreamIsReady() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            sendOnConnect = true;
            connect(server);
            // 10 bytes are "early" (5) plus "<EOD>" (5).
            assertEquals("early<EOD>", read(peer, 10));
            assertTrue(on(() -> link._isconnected()));
            peer.getOutputStream().write("Ok<EOD>".getBytes());
            await("Data Ok");
        }
    }

    @Test
    public void sendStringAddsTheMarkerSendBytesSendsRawAndNeitherThrowsUnconnected() throws Exception {
        comms idle = on(CommsTest::initialized);
        assertFalse(on(() -> idle._sendstring("lost")));
        assertFalse(on(() -> idle._sendbytes("lost".getBytes())));
        try (ServerSocket server = new ServerSocket(0)) {
            connect(server);
            on(() -> link._sendstring("a"));
            on(() -> link._sendbytes("b".getBytes()));
            // 7 bytes are "a", "<EOD>" and "b": only _sendstring adds the marker.
            assertEquals("a<EOD>b", read(peer, 7));
        }
    }

    @Test
    public void byteModeGreetsRawAndHandsOnEachChunkAsIs() throws Exception {
        int port = freePort();
        serve(port);
        // A new link starts in string mode.
        assertEquals(on(() -> link._gettypestring()), on(() -> link._getdatatype()));
        on(() -> link._setdatatype(link._gettypebytearray()));
        assertEquals("TypeByteArray", on(() -> link._getdatatype()));
        try (Socket s = dial(port)) {
            // In byte mode the greeting is just the 2 bytes "Ok", with no marker.
            assertEquals("Ok", read(s, 2));
            s.getOutputStream().write("x<EOD>".getBytes());
            await("Bytes x<EOD>");
            await("BytesSender x<EOD> true");
            s.setSoTimeout(300);
            // Nothing follows the greeting, so a read times out after 300 ms.
            assertThrows(SocketTimeoutException.class, () -> s.getInputStream().read());
        }
    }

    @Test
    public void disconnectClosesTheSocketAndReportsIt() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            connect(server);
            on(() -> link._disconnect());
            await("Connected false");
            assertFalse(on(() -> link._isconnected()));
            // -1 means the peer sees the socket closed.
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    public void restartServerBindsTheStoredPortAgain() throws Exception {
        int port = freePort();
        serve(port);
        Thread.sleep(200); // the listening thread waits in accept() by then
        // ServerSocketWrapper.Close joins the listening thread, so the port is free again before
        // it is bound anew.
        on(() -> link._restartserver());
        try (Socket s = dial(port)) {
            assertEquals("Ok<EOD>", read(s, 7));
        }
    }

    @Test
    public void setCallbackMovesTheEventsAndClosesWhenTheStreamEnds() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            connect(server);
            CommsTest other = new CommsTest();
            on(() -> link._setcallback(other, "c"));
            peer.close();
            other.await("Disconnected");
            other.await("Connected false");
            // After the move, the first object's queue no longer receives the events.
            assertFalse(events.contains("Disconnected"));
        }
    }
}
