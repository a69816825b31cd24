package streams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the stream line by line on its own thread and passes each line to the callback. The stderr
 * flag is always false here.
 */
public class StreamLineReader extends Thread {
    public interface LineCallback {
        void onLine(String line, boolean stderr, Exception exception);
    }

    private final InputStream in;
    private final String charset;
    private final LineCallback callback;

    public StreamLineReader(InputStream in, String charset, LineCallback callback) {
        this.in = in;
        this.charset = charset;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
            for (;;) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                callback.onLine(line, false, null);
            }
            reader.close();
            // A null line with no exception marks a normal end of stream. A null line with an
            // exception marks a read failure.
            callback.onLine(null, false, null);
        } catch (IOException e) {
            callback.onLine(null, false, e);
        }
    }
}
