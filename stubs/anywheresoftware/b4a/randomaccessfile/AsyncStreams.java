// Stand-in for B4J's jRandomAccessFile library (AsyncStreams), written from this project's calls alone,
// on java.io streams and a reading thread.
package anywheresoftware.b4a.randomaccessfile;

import anywheresoftware.b4a.BA;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AsyncStreams {
    private InputStream in;
    private OutputStream out;
    /** The thread that reads the current streams; its events are dropped once it is no longer this one. */
    private volatile Thread reader;

    /** Reads in the background: event_newdata(bytes) for each chunk, event_terminated at the end, event_error on a failure. */
    public void Initialize(BA ba, InputStream in, OutputStream out, String event) {
        this.in = in;
        this.out = out;
        String prefix = event + "_";
        Thread me = new Thread(() -> {
            Thread self = Thread.currentThread();
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = in.read(buffer)) != -1; )
                    ba.raiseLater(() -> reader == self, prefix + "newdata", Arrays.copyOf(buffer, n));
                ba.raiseLater(() -> reader == self, prefix + "terminated");
            } catch (IOException e) {
                ba.raiseLater(() -> reader == self, prefix + "error");
            }
        });
        reader = me;
        me.start();
    }

    public void Write(byte[] data) throws IOException {
        if (out == null) throw new IOException("AsyncStreams is not initialized");
        out.write(data);
        out.flush();
    }

    public void Close() throws IOException {
        reader = null;
        if (in != null) in.close();
        if (out != null) out.close();
    }
}
