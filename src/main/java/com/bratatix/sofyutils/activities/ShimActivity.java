package com.bratatix.sofyutils.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import logging.AppLog;

import app.ui.AppContext;

import support.IntentStore;

/** Actividad auxiliar, útil para tener un contexto que sirva para abrir diálogos de Android completamente normales
 * desde contextos en los que no existe una actividad, por ejemplo cuando solo se tiene el Context de la Application.
 */
public class ShimActivity extends Activity {
    /**
     * Listeners go through this store keyed by the Intent instead of being put in extras, and are
     * read back in onCreate.
     */
    private static IntentStore intentStore = new IntentStore();

    // Listener usado por la actividad.
    public interface OnCreateListener {
        void onCreate(ShimActivity activity);
    }

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Posts to the main thread. The listener runs later, in the new activity's onCreate, not
     * during this call.
     */
    public static void launchWithListener(Context context, OnCreateListener listener) {
        AppContext.runOnMainThread(() -> startShim(context, listener));
    }

    public static void launch(OnCreateListener listener) {
        launchWithListener(AppContext.getApp(), listener);
    }

    private static void startShim(Context context, OnCreateListener listener) {
        // Serializes storing the listener and starting the activity across concurrent launches.
        synchronized (ShimActivity.class) {
            // El listener de onCreate se pasa a través del IntentStore
            try {
                // Si el contexto es la Application, la actividad se lanza en una tarea nueva
                Intent intent = new Intent(context, ShimActivity.class);
                intentStore.put(intent, "onCreateListener", listener);
                if (context instanceof Application) {
                    // MULTIPLE_TASK gives each launch its own task instead of reusing an existing
                    // one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (Exception e) {
                // On failure the listener is never called.
                AppLog.error("ShimActivity::create", e);
            }
        }
    }

    private OnActivityResultListener resultListener;

    /**
     * Set before starting anything for a result; results that arrive with no listener are dropped.
     */
    public void setResultListener(OnActivityResultListener listener) {
        resultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultListener != null) {
            resultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any content is set, which the listener may do.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Llama al listener que le pasen como parametro en el Intent
        OnCreateListener listener = (OnCreateListener) intentStore.get(getIntent(), "onCreateListener");
        // Without a listener there is nothing to show, so the shim closes and removes its task
        // from recents (finishAndRemoveTask needs API 21).
        if (listener != null) {
            listener.onCreate(this);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        }
    }
}
