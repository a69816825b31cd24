package streams;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Collects a process's stdout and stderr into one buffer. Both streams are read at the same time,
 * so a full pipe on one side cannot stall the process while the other is being drained.
 */
public class ProcessOutputCapturer extends Thread {
    private final InputStream stdout;
    private final InputStream stderr;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    public ProcessOutputCapturer(InputStream stdout, InputStream stderr) {
        this.stdout = stdout;
        this.stderr = stderr;
    }

    @Override
    public void run() {
        // stderr is read on its own thread while this thread reads stdout. The join makes run end
        // only after both streams reach end of stream or fail.
        Thread errThread = new Thread(() -> pump(stderr));
        errThread.start();
        pump(stdout);
        try {
            errThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void pump(InputStream in) {
        byte[] buffer = new byte[8192];
        try {
            for (;;) {
                int n = in.read(buffer);
                if (n == -1) {
                    break;
                }
                // Both pumps write into the same buffer. The lock keeps each chunk whole, but
                // chunks from the two streams can interleave.
                synchronized (output) {
                    output.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // El flujo se ha cerrado: se deja de leer
        }
    }

    public ByteArrayOutputStream getOutput() {
        return output;
    }

    public void close() {
        IOUtils.closeQuietly(stdout);
        IOUtils.closeQuietly(stderr);
    }
}
