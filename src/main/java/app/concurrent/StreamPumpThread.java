package app.concurrent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream to its end on its own thread and hands every chunk to a callback; the last call
 * has endOfStream set, with the error when reading failed.
 */
public class StreamPumpThread extends Thread {
    public interface Callback {
        void onData(byte[] data, int len, boolean endOfStream, Exception error);
    }

    private final InputStream stream;
    private final Callback callback;

    public StreamPumpThread(InputStream stream, Callback callback) {
        this.stream = stream;
        this.callback = callback;
    }

    @Override
    public void run() {
        // One buffer serves every call, so the callback must copy the first len bytes before it
        // returns.
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = stream.read(buf)) >= 0) {
                callback.onData(buf, n, false, null);
            }
            callback.onData(buf, 0, true, null);
        } catch (IOException e) {
            // Only an IOException gets a final call; an unchecked exception from read or the
            // callback ends the thread without one.
            callback.onData(buf, 0, true, e);
        }
    }
}
