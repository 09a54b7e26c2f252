/*
 * Shared Robolectric setup for the app's tests: it supplies the application instance, Bluetooth
 * permissions and an enabled adapter, and fake launcher packages. Its polling wait keeps the main
 * looper moving, so messages that worker threads post are handled while a test waits.
 */
package com.galvinia.RunStsR;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.function.BooleanSupplier;

/**
 * Test helper: installs launcher apps and enables Bluetooth in Robolectric, and waits for the
 * app's background threads while running the main looper.
 */
public class TestApps {

    /** The headset's Bluetooth address. */
    public static final String ADDRESS = "00:11:22:33:44:55";

    public static RunStsRApplication app() {
        return (RunStsRApplication) RuntimeEnvironment.getApplication();
    }

    public static void enableBluetooth() {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are the runtime permissions newer Android releases
        // require for connect and scan calls.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        // A MAIN/LAUNCHER activity named <package>.Main is what lets getLaunchIntentForPackage and
        // launcher queries find the package; without it the package is installed but has no launch
        // intent.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; ++i) {
            // The looper is idled before the check, so messages posted to the main thread since
            // the last round run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // 1000 rounds of 10 ms make up the ten-second limit, plus the time spent idling.
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * Waits until the connect and handshake threads of a destroyed service have ended, so none
     * posts to the next service's handler.
     */
    public static void awaitLinkThreads() throws InterruptedException {
        // Threads are matched only by simple class name, so any class named HandshakeThread or
        // SocketConnectThread counts, and a thread that never ends makes this fail after ten
        // seconds.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t.getClass().getSimpleName().matches("HandshakeThread|SocketConnectThread")));
    }
}
