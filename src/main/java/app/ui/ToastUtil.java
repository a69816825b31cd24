/*
 * Shows toasts from any thread by moving the work onto the main thread. On one SDK level it also
 * wraps the toast view's context so window failures are caught instead of thrown. The wrapping is
 * a chain: ToastContext replaces the view's context through reflection, its getApplicationContext
 * returns a ToastAppContext, and that context hands out a ToastWindowManager as its window
 * service. That manager's addView logs any exception. On BadTokenException it also schedules the
 * same message and duration to be shown again three seconds later through showToastWithDuration.
 */
package app.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Region;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ToastUtil {

    /**
     * Shows a long toast. Can be called from any thread.
     */
    public static void showToast(String s) {
        showToastWithDuration(s, Toast.LENGTH_LONG);
    }

    /**
     * Shows a toast with the given duration. Can be called from any thread.
     */
    public static void showToastWithDuration(final String message, final int duration) {
        // Toast creation and show run on the main thread: inline when already there, otherwise
        // queued, which needs AppContext.init first.
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Uses the Application context, so a toast can appear with no activity open.
                Toast toast = Toast.makeText(AppContext.getApp(), message, duration);

                // patch the toast if needed
                ToastContext.patchToast(toast, message, duration);

                toast.show();
                Log.d("TOAST", message);
            }
        });
    }

    private static class ToastContext extends ContextWrapper {

        /**
         * Kept so that a retry can rebuild a toast with the same text and duration.
         */
        private String message;
        private int duration;


        public ToastContext(String message, int duration, Context base) {
            super(base);
            this.message = message;
            this.duration = duration;
        }

        /**
         * Each call returns a new ToastAppContext that wraps the real application context and
         * carries the message and duration.
         */
        public Context getApplicationContext() {
            return new ToastAppContext(super.getApplicationContext(), message, duration);
        }

        public static void patchToast(Toast toast, String message, int duration) {
            // Does nothing on any other SDK level.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                // on Android 7.1, wrap the toast view's context so that window errors can be caught
                try {
                    // Reads View's private mContext field from the toast's view and replaces it
                    // with a ToastContext around the same base context. Any failure, such as a
                    // missing field or refused access, is printed, and the toast is then shown
                    // unpatched.
                    Field contextField = View.class.getDeclaredField("mContext");
                    contextField.setAccessible(true);
                    Context context = (Context) contextField.get(toast.getView());
                    contextField.set(toast.getView(), new ToastContext(message, duration, context));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

    }

    private static class ToastAppContext extends ContextWrapper {

        private String message;
        private int duration;

        public ToastAppContext(Context base, String message, int duration) {
            super(base);
            this.message = message;
            this.duration = duration;
        }

        public Object getSystemService(String name) {
            Object service = super.getSystemService(name);
            // Only the window service is wrapped; every other service name returns the real
            // service.
            if (Context.WINDOW_SERVICE.equals(name)) {
                return new ToastWindowManager((WindowManager) service, message, duration);
            }
            return service;
        }

    }

    private static class ToastWindowManager implements WindowManager {

        private WindowManager m_delegate;
        private String message;
        private int duration;

        public ToastWindowManager(WindowManager windowManager, String message, int duration) {
            this.message = message;
            this.duration = duration;
            m_delegate = windowManager;
        }

        private void showAgain() {
            // Builds and shows a new toast rather than reusing the failed one. The new toast goes
            // through patchToast again, so a repeated failure schedules another retry.
            showToastWithDuration(message, duration);
        }

        @Override
        public void addView(View view, ViewGroup.LayoutParams layoutParams) {
            try {
                // BadTokenException leads to a retry after 3000 ms, while every other exception is
                // only logged. Either way, addView never throws to its caller.
                m_delegate.addView(view, layoutParams);
            } catch (WindowManager.BadTokenException e) {
                // retry showing the toast later
                AppContext.postToMainThreadDelayed(
                        3000,
                        new Runnable() {
                            @Override
                            public void run() {
                                showAgain();
                            }
                        });
                Log.e("TOAST-ERR", Log.getStackTraceString(e));
            } catch (RuntimeException e) {
                Log.e("TOAST-ERR", Log.getStackTraceString(e));
            } catch (Exception e) {
                Log.e("TOAST-ERR", Log.getStackTraceString(e));
            }
        }

        @Override
        public Display getDefaultDisplay() {
            // The remaining methods forward unchanged to the wrapped manager, so only adding the
            // view is guarded.
            return m_delegate.getDefaultDisplay();
        }

        @Override
        public void removeView(View view) {
            m_delegate.removeView(view);
        }

        @Override
        public void removeViewImmediate(View view) {
            m_delegate.removeViewImmediate(view);
        }

        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams layoutParams) {
            m_delegate.updateViewLayout(view, layoutParams);
        }

        @Override
        public void requestAppKeyboardShortcuts(WindowManager.KeyboardShortcutsReceiver receiver, int deviceId) {
            m_delegate.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        @Override
        public Region getCurrentImeTouchRegion() {
            return m_delegate.getCurrentImeTouchRegion();
        }
    }
}
