/*
 * Finds the app's dangerous runtime permissions that are still denied and asks the user for them
 * in this activity. checkPermissions stores the caller's bundle in a static field and, when
 * something is missing, starts this activity in a fresh task. If every permission is then granted,
 * the app restarts with that bundle; otherwise the user is sent to the app's settings screen and
 * the app exits. hasMissingPermissions gives the same answer as a plain check, which MainService
 * uses.
 */
package com.bratatix.sofyutils.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PermissionInfoCompat;

import logging.AppLog;

import app.ui.AppContext;
import app.ui.Dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Esta actividad se utiliza solo si falta algún permiso necesario para la aplicación */
public class CheckPermissionsActivity extends Activity {
    /**
     * The field is static because the static check sets it and the activity instance created later
     * reads it in onRequestPermissionsResult.
     */
    private static Bundle pendingBundle; // Bundle con el que habría que haber lanzado la actividad

    // Devuelve true si todos los permisos necesarios están concedidos; si no, lanza esta actividad
    public static boolean checkPermissions(Bundle savedInstanceState) {
        // The bundle is stored before the check, so it is kept even when nothing is missing.
        pendingBundle = savedInstanceState;
        List<String> needPerm = getMissingPermissions();
        Application app = AppContext.getApp();
        // null means the lookup failed and an error dialog is already showing; the caller gets
        // false, the same as for missing permissions.
        if (needPerm == null) {
            return false;
        }
        if (needPerm != null && needPerm.size() > 0) {
            Intent intent = new Intent(app, CheckPermissionsActivity.class);
            // CLEAR_TASK together with NEW_TASK replaces the current task, so the caller's
            // activities do not stay behind this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
            return false;
        }
        return true;
    }

    public static boolean hasMissingPermissions() {
        List<String> needPerm = getMissingPermissions();
        // A failed lookup, which returns null, counts as nothing missing here.
        return (needPerm != null && needPerm.size() > 0);
    }

    private static void exitApp() {
        AppContext.exitApp();
    }

    private void openAppSettings() {
        Intent i = new Intent();
        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + getApplication().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getApplication().startActivity(i);
        AppContext.exitApp();
    }

    public static List<String> getMissingPermissions() {
        List<String> needPerm = new ArrayList<>();
        Application app = AppContext.getApp();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] reqPermissions = info.requestedPermissions;
            if (reqPermissions != null) {
                for (String reqPerm : reqPermissions) {
                    PermissionInfo pInfo = null;
                    try {
                        pInfo = app.getPackageManager().getPermissionInfo(reqPerm, PackageManager.GET_META_DATA);
                    } catch (Exception e) {}
                    if (pInfo != null) {
                        int protLevel = PermissionInfoCompat.getProtection(pInfo);
                        // Only dangerous-level permissions need a runtime grant, because normal
                        // and signature ones are granted at install.
                        if (protLevel == PermissionInfo.PROTECTION_DANGEROUS) {
                            if (ContextCompat.checkSelfPermission(app, reqPerm) != PackageManager.PERMISSION_GRANTED) {
                                boolean add = true;
                                // Con targetSdkVersion 28 o menor no se pide el permiso de localización en segundo plano
                                if (reqPerm.contains("ACCESS_BACKGROUND_LOCATION") && app.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.P) {
                                    add = false;
                                }
                                // El permiso de notificaciones sólo existe con targetSdkVersion 33 o mayor
                                if (reqPerm.contains("POST_NOTIFICATIONS") && app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
                                    add = false;
                                }
                                if (add) {
                                    needPerm.add(reqPerm);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error("Error al pedir permisos de Android", e);
            Dialogs.showGlobalErrorWithAction("Se ha producido un error al pedir permisos de Android.\n\nEl error es:\n" + e.toString(), () -> exitApp());
            // null signals failure to callers, unlike an empty list, which means nothing is
            // missing.
            return null;
        }
        return needPerm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request code 0; the answer arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, getMissingPermissions().toArray(new String[0]), 0);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as a denial, so any
        // denial or cancellation sends the user to settings.
        if (grantResults.length != 0 && Arrays.stream(grantResults).allMatch(r -> r == PackageManager.PERMISSION_GRANTED)) {
            AppContext.restartWithBundle(pendingBundle);
        } else {
            Dialogs.showErrorWithAction(this, "Debe conceder los permisos necesarios para poder continuar. Se abrirá la pantalla de configuración de Android. Por favor habilite todos los permisos.", () -> openAppSettings());
        }
    }
}
