/*
 * Holds process-wide application state in static fields, with helpers to run work on the main
 * thread, restart or exit the app, and manage a scratch cache directory. init must run first. It
 * stores the Application, creates the main-thread Handler that the posting methods use, and
 * registers lifecycle callbacks that keep the activities map and currentActivity up to date.
 * restartWithBundle and exitApp both use that map to send every tracked task to the back and
 * finish it before calling System.exit. The callbacks change the map and currentActivity under the
 * AppContext class lock, and the closing methods copy the map under that same lock before
 * iterating.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import app.crash.CrashHandler;

import com.bratatix.sofyutils.services.BugReportUploadService;

import logging.FileLogger;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

import com.bratatix.base.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;

public class AppContext {

    /**
     * Keys are the activities created and not yet destroyed: they are added in onActivityCreated
     * and removed in onActivityDestroyed, and the values are unused. Weak keys mean the map itself
     * never keeps an activity alive.
     */
    public static WeakHashMap<Activity, Void> activities = new WeakHashMap<Activity, Void>();

    private static boolean debuggable;
    private static boolean logEnabled;
    private static boolean inForeground;
    private static String sessionTag = "";
    /**
     * The resumed activity, or null after it pauses, stops or is destroyed. Only the activity that
     * is still current can clear it. So if A pauses, B resumes, then A stops, B stays current.
     */
    private static Activity currentActivity;
    private static File cacheDir;
    private static String buildFlavor = "";
    private static String channel = "";
    private static Application app;
    private static Handler mainHandler;

    /**
     * Restarts the app from its launch activity, passing the given extras to it.
     */
    public static void restartWithBundle(Bundle extras) {
        // Runs first, because System.exit at the end of this method ends the process.
        FileLogger.flushAll();

        String packageName = getApp().getPackageName();
        Intent launchIntent = getApp().getPackageManager().getLaunchIntentForPackage(packageName);
        Intent mainIntent = new Intent();
        // Only the launch activity's class name is copied, so the new intent carries no action or
        // categories from the launch intent.
        mainIntent.setClassName(getApp(), launchIntent.getComponent().getClassName());
        // NEW_TASK is needed because the start comes from the Application context rather than an
        // activity. CLEAR_TASK empties any existing task for the activity before it starts.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (extras != null)
            mainIntent.putExtras(extras);

        // Existing tasks are sent to the back and finished before the start is requested, and
        // System.exit follows. The launch activity therefore comes up in a new process without the
        // old activities.
        closeAllActivities();
        finishAllActivities();

        getApp().startActivity(mainIntent);
        System.exit(0);
    }

    public static void runOnMainThread(Runnable r) {
        // On the main thread the runnable completes inline before this returns. From any other
        // thread it is only queued, which needs init to have created mainHandler.
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public static void runOnMainThreadAndWait(final Runnable runnable) {
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            runnable.run();
        } else {
            // The semaphore starts with zero permits, so acquire blocks until the posted runnable
            // releases one. The one-element arrays let the anonymous class share the error and the
            // cancel flag with this thread.
            final Semaphore semaphore = new Semaphore(0);
            final RuntimeException[] e = new RuntimeException[1];
            final boolean cancelled[] = new boolean[] { false };
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    // Set when the waiting thread was interrupted before the runnable started, so
                    // the work is skipped rather than run after the caller has given up.
                    if (cancelled[0])
                        return;

                    try {
                        runnable.run();
                    } catch (RuntimeException e0) {
                        e[0] = e0;
                    } catch (Exception e0) {
                        // Exceptions are stored rather than thrown on the main thread and are
                        // rethrown on the caller's thread after the wait. Other exception types
                        // are wrapped in RuntimeException.
                        e[0] = new RuntimeException(e0);
                    }
                    semaphore.release();
                }
            });
            try {
                semaphore.acquire();
            } catch (InterruptedException e2) {
                // An interrupted caller stops waiting and gets a RuntimeException wrapping the
                // InterruptedException. If the runnable has already started, it still runs to
                // completion.
                cancelled[0] = true;
                throw new RuntimeException(e2);
            }
            if (e[0] != null)
                throw e[0];
        }
    }

    public static void setDebuggable(boolean debuggable0) {
        AppContext.debuggable = debuggable0;
    }

    public static void setSessionTag(String sessionTag0) {
        AppContext.sessionTag = sessionTag0;
    }

    /**
     * Only records the path; createCacheDir and init do the deleting and creating. init keeps a
     * directory set here beforehand instead of using its default.
     */
    public static void setCacheDir(File dir) {
        if (dir == null)
            throw new IllegalArgumentException();
        cacheDir = dir;
    }

    public static void createCacheDir() {
        File cacheDir = getCacheDir();
        if (cacheDir == null)
            throw new IllegalStateException();
        // Deletes the directory and everything in it, then recreates it empty, so no files from
        // earlier runs survive. mkdirs also creates any missing parents.
        FileUtils.deleteQuietly(cacheDir);
        cacheDir.mkdirs();
    }

    static void allowAllStrictModeNow() {
        allowAllStrictMode();
    }

    public static void allowAllStrictModeDeferred() {
        // StrictMode thread policies are per thread. This call relaxes the calling thread, and the
        // posted task relaxes the main thread from the front of its queue, ahead of other pending
        // messages.
        allowAllStrictMode();
        mainHandler.postAtFrontOfQueue(new Runnable() {
            @Override public void run() {
                allowAllStrictModeNow();
            }
        });
    }

    @SuppressLint("ObsoleteSdkInt")
    private static void allowAllStrictMode() {
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build();
        StrictMode.setThreadPolicy(threadPolicy);
        // A VmPolicy built with no detections replaces any VM policy set earlier, so no VM-wide
        // violations are reported afterwards.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());
    }

    public static void exitApp() {
        FileLogger.flushAll();
        closeAllActivities();
        finishAllActivities();
        System.exit(0);
    }

    public static void finishAllActivities() {
        finishActivitiesExcept(null);
    }

    private static void finishActivitiesExcept(Activity exceptActivity) {
        Set<Activity> snapshot = null;
        // The key set is copied under the lock the lifecycle callbacks use, so the loop works on a
        // fixed set while callbacks may still add or remove activities.
        synchronized (AppContext.class) {
            snapshot = new HashSet<>(activities.keySet());
        }
        for (Activity activity : snapshot) {
            if (activity == null)
                continue;
            if (activity!=exceptActivity) {
                // finishAndRemoveTask also drops the activity's task from the recents list; before
                // Lollipop only finish is available.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.finishAndRemoveTask();
                } else {
                    activity.finish();
                }
            }
        }
    }

    public static String getVersionName() {
        String v = ResourceStrings.getString(R.string.version);
        if (v==null)
            v="";
        // Strips every leading non-digit character. For example, "v1.2.3" gives "1.2.3", and a
        // string with no digits gives "".
        v=v.replaceFirst("^[^0-9]*","");
        return v;
    }

    public static File getTempDir() {
        File dir = new File(getRandomCachePath());
        // Creates the directory named by getRandomCachePath, so each call yields a fresh directory
        // under the cache directory.
        dir.mkdirs();
        return dir;
    }

    public static Application getApp() {
        return app;
    }

    public static String getAppName() {
        return ResourceStrings.getString(R.string.app_name);
    }

    public static boolean canUploadBugReports() {
        // Same condition under which installCrashHandler starts the upload service.
        return isDebuggable();
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static String getBuildFlavor() {
        return buildFlavor;
    }

    public static String getSessionTag() {
        return sessionTag;
    }

    public static String getRandomCachePath() {
        File cacheDir = getCacheDir();
        if (cacheDir == null)
            throw new IllegalStateException();
        // Returns an absolute path ending in 32 random letters and digits under the cache
        // directory, without creating anything. Throws IllegalStateException if no cache directory
        // is set.
        return new File(cacheDir, RandomStringUtils.randomAlphanumeric(32)).getAbsolutePath();
    }

    public static File getCacheDir() {
        return cacheDir;
    }

    public static String getChannel() {
        return channel;
    }

    private static void closeAllActivities() {
        Set<Activity> snapshot = null;
        synchronized (AppContext.class) {
            snapshot = new HashSet<Activity>(activities.keySet());
        }
        for (Activity activity : snapshot) {
            if (activity != null) {
                // moveTaskToBack(true) moves the activity's whole task behind others, even when
                // the activity is not the root of that task.
                activity.moveTaskToBack(true);
            }
        }
        // Starting the home screen hides the app while its activities finish. Any failure is
        // ignored because the exit or restart goes ahead regardless.
        try {
            getApp().startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
        }
    }

    public static void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void postToMainThreadDelayed(long millis, Runnable runnable) {
        mainHandler.postDelayed(runnable, millis);
    }

    /**
     * Restarts the app from its launch activity without extras.
     */
    public static void restart() {
        restartWithBundle(null);
    }

    public static void init(final Application app0) {
        app = app0;
        // Bound to the main looper, so every post method queues onto the main thread from
        // whichever thread calls it.
        mainHandler = new Handler(Looper.getMainLooper());

        app0.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
                synchronized (AppContext.class) {
                    if (currentActivity == activity)
                        currentActivity = null;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                synchronized (AppContext.class) {
                    currentActivity = activity;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // FileLogger.flushAll runs on every pause and destroy, as well as before exit and
                // restart.
                FileLogger.flushAll();
                synchronized (AppContext.class) {
                    if (currentActivity == activity)
                        currentActivity = null;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                FileLogger.flushAll();
                synchronized (AppContext.class) {
                    activities.remove(activity);
                    if (currentActivity == activity)
                        currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                synchronized (AppContext.class) {

                    // Each activity is registered on creation; the map value is unused, so null is
                    // stored.
                    activities.put(activity, null);
                }
            }
        });

        // The default cache directory is the app's cache directory plus "tmp". It is wiped and
        // recreated on each init unless setCacheDir was called earlier.
        if (cacheDir == null) {
            setCacheDir(new File(app0.getCacheDir(), "tmp"));
            createCacheDir();
        }
    }

    public static void installCrashHandler() {
        // Replaces the process-wide default handler, which the JVM uses for uncaught exceptions on
        // threads that have no handler of their own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        /*
         Try to start the bug report upload service. Not critical, so ignore exceptions.
         */
        if (isDebuggable()) {
            // Attempted only when setDebuggable(true) ran before this call; a failed start is
            // ignored.
            try {
                getApp().startService(new Intent(getApp(), BugReportUploadService.class));
            } catch (Exception e) {
            }
        }
    }

}
