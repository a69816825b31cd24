package dialog;

import android.app.ProgressDialog;
import android.content.Context;

import app.ui.AppContext;

/**
 * An indeterminate, non-cancelable progress dialog whose message grows by the lines appended to
 * it; append may be called from any thread.
 */
public class AppendingProgressDialog extends ProgressDialog {
    private final StringBuilder text = new StringBuilder();

    public AppendingProgressDialog(Context context) {
        super(context);
        setCancelable(false);
        setIndeterminate(true);
    }

    @Override
    public void setMessage(CharSequence message) {
        // Resets the buffer so later appends extend this message, not an older one.
        text.setLength(0);
        text.append(message);
        super.setMessage(message);
    }

    public void append(String line) {
        // Posted to the main thread, so the buffer is only touched there; setMessage must also be
        // called there.
        AppContext.runOnMainThread(() -> {
            text.append("\n").append(line);
            // Calls super directly so the override does not reset the buffer.
            super.setMessage(text.toString());
        });
    }
}
