/*
 * Resolves the launch intent through the package manager instead of naming an activity, so the
 * test follows whatever the manifest marks as MAIN/LAUNCHER. It checks that a first launch shows
 * the warning screen with its two buttons, shows a toast and then opens the usage-access settings.
 */
package com.galvinia.RunStsR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity in RunStsRApplication.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherOpensWarningScreenAndAsksForUsageAccess() throws Exception {
        RunStsRApplication app = (RunStsRApplication) RuntimeEnvironment.getApplication();
        // The grant happens before setup, so the activity's whole lifecycle runs with BLUETOOTH
        // already held.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());

        // setup runs create, start, postCreate, resume and visible in one call.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        assertTrue(activity instanceof WarningActivity);
        Button accept = activity.findViewById(R.id.btn_accept);
        Button decline = activity.findViewById(R.id.btn_noaccept);
        assertEquals("Accept", accept.getText().toString());
        assertNotNull(decline);
        // Some toast must have been shown during launch; its text is not checked.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // The first activity the app starts is the usage-access settings screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next.getAction());
    }
}
