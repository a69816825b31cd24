/*
 * Shows a non-cancelable, indeterminate ProgressDialog on the main thread and hands it back to the
 * calling thread, which blocks until show has run. The one-element array carries the dialog out of
 * the lambda.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogs {

	private static void showProgressDialog(final ProgressDialog pds[], Context context, String message) {
		pds[0] = new ProgressDialog(context);
		pds[0].setCancelable(false);
		pds[0].setIndeterminate(true);
		pds[0].setMessage(message);
		pds[0].show();
	}

	public static ProgressDialog createProgressDialog(final Context context, final String message) {
		final ProgressDialog pds[] = new ProgressDialog[1];
		AppContext.runOnMainThreadAndWait(() -> showProgressDialog(pds, context, message));

		return pds[0];
	}
}
