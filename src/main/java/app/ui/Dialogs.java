/*
 * Shows alert dialogs whose titles come from string resources; every public helper funnels into
 * showDialog. When given a live Activity, showDialog builds an AlertDialog on the main thread that
 * cannot be cancelled. When given null, an Application, or a destroyed Activity, it launches
 * ShimActivity and calls itself again from showInShimActivity with a themed wrapper around that
 * activity. The wrapped callbacks run the caller's Runnable and then finish the shim. The "Global"
 * variants pass a null context, so they always go through ShimActivity.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import com.bratatix.sofyutils.activities.ShimActivity;

import logging.AppLog;

import com.bratatix.base.R;

public class Dialogs {
    /**
     * Passes true for two buttons, so this shows Yes and No like showConfirm, with no cancel
     * action.
     */
    public static void showMessage(Context aContext, String aMessage, Runnable aOnConfirm) {
        showAlert(aContext, aMessage, true, aOnConfirm, null);
    }

    public static void showConfirm(Context aContext, String aText, Runnable aOnConfirm, Runnable aOnCancel) {
        showAlert(aContext, aText, true, aOnConfirm, aOnCancel);
    }

    public static void showDialog(Context aContext, final String aTitle, final String aMessage,
                                 final boolean aTwoButtons, final Runnable aOnConfirm, final Runnable aOnCancel) {
        // A destroyed Activity is treated like a missing context and routed through ShimActivity.
        if (aContext instanceof Activity && ActivityUtils.isDestroyed((Activity)aContext)) {
            aContext = null;
        }
        if (aContext == null || aContext instanceof Application) {
            // ShimActivity.launch hands the running activity to the lambda. The second showDialog
            // call takes the other branch because the ContextThemeWrapper is neither an Activity
            // nor an Application.
            ShimActivity.launch((returnedActivity -> {
                showInShimActivity(aTitle, aMessage, aTwoButtons, aOnConfirm, aOnCancel, returnedActivity);
            }));
        } else {
            final Context context = aContext;
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Back presses and outside touches do not close the dialog, so it closes only
                    // through a button and that button's callback.
                    builder.setCancelable(false);
                    builder.setTitle(aTitle);
                    builder.setMessage(aMessage);
                    if (aTwoButtons) {
                        builder.setPositiveButton(ResourceStrings.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (aOnConfirm != null) {
                                    aOnConfirm.run();
                                }
                                // The callback runs before the dismiss; if the callback throws,
                                // the dismiss is not reached.
                                DialogHelper.dismissInterface(dialog);
                            }
                        });
                        builder.setNegativeButton(ResourceStrings.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (aOnCancel != null) {
                                    aOnCancel.run();
                                }
                                DialogHelper.dismissInterface(dialog);
                            }
                        });
                    } else {
                        // With one button only aOnConfirm is wired, and aOnCancel is ignored.
                        builder.setPositiveButton(ResourceStrings.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (aOnConfirm != null) {
                                    aOnConfirm.run();
                                }
                                DialogHelper.dismissInterface(dialog);
                            }
                        });
                    }
                    builder.show();
                }
            });
        }
    }

    /**
     * Every alert uses the SOFYUTILS_AVISO title and forwards the two-button flag as given.
     */
    public static void showAlert(Context aContext, String aText, boolean aTwoButtons, Runnable aOnConfirm, Runnable aOnCancel) {
        String title = ResourceStrings.getString(R.string.SOFYUTILS_AVISO);
        showDialog(aContext, title, aText, aTwoButtons, aOnConfirm, aOnCancel);
    }

    /**
     * Two buttons with no cancel action, shown through ShimActivity.
     */
    public static void showGlobalAlert(String aText, Runnable aOnConfirm) {
        showAlert(null, aText, true, aOnConfirm, null);
    }

    public static void showGlobalConfirm(String aText, Runnable aOnConfirm, Runnable aOnCancel) {
        showAlert(null, aText, true, aOnConfirm, aOnCancel);
    }

    public static void showError(Context aContext, String aText) {
        showErrorWithAction(aContext, aText, null);
    }

    public static void showErrorWithAction(Context aContext, String aText, Runnable aOnConfirm) {
        String title = ResourceStrings.getString(R.string.SOFYUTILS_ERROR);
        showDialog(aContext, title, aText, false, aOnConfirm, null);
    }

    public static void showGlobalError(String aText) {
        showError(null, aText);
    }

    public static void showGlobalErrorWithAction(String aText, Runnable aOnConfirm) {
        showErrorWithAction(null, aText, aOnConfirm);
    }

    /**
     * The shown text is the message plus the Throwable's toString, for example "Load failed:
     * java.io.IOException: disk full".
     */
    public static void logAndShowError(String aText, Throwable aError) {
    	AppLog.error(aText, aError);
    	showError(null, aText+": "+aError.toString());
    }

	public static void showInfo(Context aContext, String aText) {
        showInfoWithAction(aContext, aText, null);
    }

    public static void showInfoWithAction(Context aContext, String aText, Runnable aOnConfirm) {
        String title = ResourceStrings.getString(R.string.SOFYUTILS_INFORMACION);
        showDialog(aContext, title, aText, false, aOnConfirm, null);
    }

    public static void showGlobalInfo(String aText) {
        showInfo(null, aText);
    }

    public static void showGlobalInfoWithAction(String aText, Runnable aOnConfirm) {
        showInfoWithAction(null, aText, aOnConfirm);
    }

    /**
     * The finally block finishes the shim even if the Runnable throws. From Lollipop on,
     * finishAndRemoveTask also removes the shim's task.
     */
    private static void finishAfterRun(@Nullable Runnable aRunnable, ShimActivity aShimActivity) {
        try {
            if (aRunnable != null) {
                aRunnable.run();
            }
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                aShimActivity.finishAndRemoveTask();
            } else {
                aShimActivity.finish();
            }
        }
    }

    /**
     * Same steps as finishAfterRun, wired to the negative button.
     */
    private static void finishAfterCancel(@Nullable Runnable aRunnable, ShimActivity aShimActivity) {
        try {
            if (aRunnable != null) {
                aRunnable.run();
            }
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                aShimActivity.finishAndRemoveTask();
            } else {
                aShimActivity.finish();
            }
        }
    }

    /**
     * Wraps the shim with the application theme. The wrapped Runnables are never null, even when
     * the caller's are, so pressing any button finishes the shim.
     */
    private static void showInShimActivity(final String aTitle, final String aMessage,
                                           final boolean aTwoButtons,
                                           final Runnable aOnConfirm,
                                           final Runnable aOnCancel,
                                           ShimActivity aShimActivity) {
        showDialog(new ContextThemeWrapper(aShimActivity, AppContext.getApp().getTheme()),
                aTitle, aMessage, aTwoButtons,
                () -> finishAfterRun(aOnConfirm, aShimActivity),
                () -> finishAfterCancel(aOnCancel, aShimActivity));
    }

    public static void showWarning(Context aContext, String aText) {
        showWarningWithAction(aContext, aText, null);
    }

    /**
     * Uses the same title resource as showAlert but always has a single OK button.
     */
    public static void showWarningWithAction(Context aContext, String aText, Runnable aOnConfirm) {
        String title = ResourceStrings.getString(R.string.SOFYUTILS_AVISO);
        showDialog(aContext, title, aText, false, aOnConfirm, null);
    }

    public static void showGlobalWarning(String aText) {
        showWarning(null, aText);
    }
}
