/*
 * Opens the system screen for allowing this app to install unknown apps, and restarts the app when
 * that screen returns.
 */
package com.bratatix.sofyutils.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import app.ui.AppContext;

public class CheckInstallPermissionActivity extends Activity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 matches the code sent in onCreate. The result code is not checked, so the app
        // restarts either way.
        if(requestCode == 1000) {
            AppContext.restart();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getApplication().getPackageName()));
        startActivityForResult(intent, 1000);
    }
}
