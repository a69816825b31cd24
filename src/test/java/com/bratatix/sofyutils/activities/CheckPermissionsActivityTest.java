/*
 * Checks the runtime-permission path. MainActivity started without READ_EXTERNAL_STORAGE finishes
 * and opens CheckPermissionsActivity, which requests that permission. A grant must restart
 * MainActivity with the START action kept, and a refusal must show an Error dialog whose button
 * opens this app's settings page. setUp registers the permission as dangerous before each test,
 * openFromMain brings the flow up to the request, and nextStartedWith searches the recorded
 * starts.
 */
package com.bratatix.sofyutils.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.provider.Settings;

import com.bratatix.base.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckPermissionsActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device defines READ_EXTERNAL_STORAGE (requested by the manifest) as dangerous.
        PermissionInfo info = new PermissionInfo();
        // Only dangerous permissions are requested at run time, so this entry is what makes the
        // request flow happen here.
        info.name = Manifest.permission.READ_EXTERNAL_STORAGE;
        info.packageName = "android";
        info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(app.getPackageManager()).addPermissionInfo(info);
    }

    /** MainActivity started without the permission opens CheckPermissionsActivity, which requests it. */
    private CheckPermissionsActivity openFromMain() {
        Intent start = new Intent(app, MainActivity.class).putExtra("action", "START");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // MainActivity must finish at once when the permission is missing, handing over through
        // the CheckPermissionsActivity intent it started.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckPermissionsActivity.class.getName(), next.getComponent().getClassName());
        CheckPermissionsActivity activity = Robolectric.buildActivity(CheckPermissionsActivity.class, next).setup().get();
        // The request must ask for exactly this one permission and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        return activity;
    }

    /**
     * Takes recorded starts in order and returns the first whose component class equals className
     * or whose action equals action. A null argument skips that match. Intents passed over are
     * consumed, and null comes back when none match.
     */
    private Intent nextStartedWith(String className, String action) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (className != null && i.getComponent() != null && className.equals(i.getComponent().getClassName()))
                return i;
            if (action != null && action.equals(i.getAction()))
                return i;
        }
        return null;
    }

    @Test
    public void grantRestartsAppWithPendingBundle() {
        CheckPermissionsActivity activity = openFromMain();
        // The permission is granted in the shadow before the callback, so a check the activity
        // makes after the grant also finds it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ExitTrap.expectExit(() -> activity.onRequestPermissionsResult(0,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED}));
        // The restart must carry the START action extra, so the pending start survives the trip
        // through the permission request.
        Intent restart = nextStartedWith(MainActivity.class.getName(), null);
        assertNotNull(restart);
        assertEquals("START", restart.getStringExtra("action"));
    }

    @Test
    public void refusalShowsErrorWhoseButtonOpensAppSettings() {
        CheckPermissionsActivity activity = openFromMain();
        activity.onRequestPermissionsResult(0,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        // The looper is idled inside the trap as well, so work the click posts also runs where an
        // exit is expected.
        ExitTrap.expectExit(() -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        // After the exit, the settings intent is found by its action and must point at this
        // package.
        Intent settings = nextStartedWith(null, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertNotNull(settings);
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
