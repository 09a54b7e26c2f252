/*
 * Builds the app's screens directly in Robolectric and checks what each one does: the warning
 * screen's accept and decline buttons, the app grid, the no-app message, the fail-safe settings
 * button, and the crash handler that writes a log file and ends the process. Tests fill the static
 * RunStsRService.musicApps list themselves, so tear-down empties it to keep one test's apps out of
 * the next.
 */
package com.galvinia.RunStsR;

import static com.galvinia.RunStsR.TestApps.ADDRESS;
import static com.galvinia.RunStsR.TestApps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galvinia.RunStsR.model.AppInfo;
import com.galvinia.RunStsR.service.RunStsRService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {


    @Before
    public void setUp() {
        TestApps.enableBluetooth();
    }

    @After
    public void tearDown() {
        RunStsRService.musicApps.clear();
    }

    /** Bonds two devices and lets the headset profile report the given one connected. */
    private void headsetProxy(String connected) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The LinkedHashSet keeps its order, so OTHER is the first bonded device and a test passes
        // only if the screen picks the device the proxy reports as connected, not just the first
        // bonded one.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                adapter.getRemoteDevice("66:77:88:99:AA:BB"), adapter.getRemoteDevice(ADDRESS))));
        // Shadow.newInstanceOf builds a BluetoothHeadset without calling its real constructor; a
        // null argument leaves it with no connected device.
        BluetoothHeadset proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
        if (connected != null) {
            shadowOf(proxy).addConnectedDevice(adapter.getRemoteDevice(connected));
        }
        // Registered as the HEADSET proxy, so profile-proxy requests made on the adapter receive
        // this object.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, proxy);
    }

    @Test
    public void acceptStartsServiceForConnectedHeadset() {
        headsetProxy(ADDRESS);
        WarningActivity activity = Robolectric.buildActivity(WarningActivity.class).setup().get();

        // Accept must set warning state 0 and start the service for ADDRESS, the bonded device
        // that the proxy reports connected.
        activity.findViewById(R.id.btn_accept).performClick();

        assertEquals(0, app().getWarningState());
        assertEquals(ADDRESS, RunStsRApplication.getBluetoothAddress());
        assertEquals(RunStsRService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declineWithoutHeadsetStartsNothing() {
        headsetProxy(null);
        WarningActivity activity = Robolectric.buildActivity(WarningActivity.class).setup().get();

        // Decline sets warning state 1; with no connected headset nothing is started, yet the
        // screen still finishes.
        activity.findViewById(R.id.btn_noaccept).performClick();

        assertEquals(1, app().getWarningState());
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listShowsTenCellsStartsTappedAppAndSwitchesByMode() {
        // Twelve entries, two more than the grid shows.
        for (int i = 0; i < 12; ++i) {
            AppInfo info = new AppInfo();
            info.setLabel("App " + i);
            info.setIntent(new Intent().setComponent(new ComponentName("org.example.app" + i, "Main")));
            RunStsRService.musicApps.add(info);
        }
        app().setMode(3);
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        ListActivity activity = controller.get();
        GridView grid = activity.findViewById(R.id.gridviewApp);

        // The adapter caps its count at ten, so App 10 and App 11 are not offered.
        assertEquals(10, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals("App 1", ((TextView) cell.findViewById(R.id.label)).getText().toString());
        // Cells are square: their layout params have equal width and height.
        assertEquals(cell.getLayoutParams().width, cell.getLayoutParams().height);
        // Tapping position 1 starts the intent of musicApps.get(1), whose component package is
        // org.example.app1.
        grid.performItemClick(cell, 1, 1);
        assertEquals("org.example.app1",
                shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
        // The grid's touch listener consumes a move event by returning true.
        assertTrue(shadowOf(grid).getOnTouchListener().onTouch(grid, move));

        // After the switch to mode 2, a new intent makes the same activity reload: the title
        // becomes the navigation list title, and the adapter counts zero because no navigation app
        // is listed here.
        app().setMode(2);
        controller.newIntent(new Intent());
        // Idling lets any work posted from onNewIntent run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.navi_list_title),
                ((TextView) activity.findViewById(R.id.text)).getText().toString());
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void noAppMessageFollowsMode() {
        // Mode 2 selects the navigation message and mode 3 the music one; onNewIntent updates the
        // same TextView without recreating the activity.
        app().setMode(2);
        ActivityController<NoAppActivity> controller = Robolectric.buildActivity(NoAppActivity.class).setup();
        TextView message = controller.get().findViewById(R.id.message_text);
        assertEquals(app().getString(R.string.no_navi_app), message.getText().toString());

        app().setMode(3);
        controller.newIntent(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.no_music_app), message.getText().toString());
    }

    @Test
    public void failSafeOpensSettingsAndCloses() {
        FailSafeActivity activity = Robolectric.buildActivity(FailSafeActivity.class).setup().get();
        View button = activity.findViewById(R.id.btn_jump_2_settings);
        // The options menu is built on a PopupMenu's menu only to check that onCreateOptionsMenu
        // returns true.
        assertTrue(activity.onCreateOptionsMenu(new PopupMenu(activity, button).getMenu()));

        button.performClick();

        // The button opens the system's application settings list and then finishes the activity.
        assertEquals("android.settings.APPLICATION_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashIsLoggedAndAppExits() throws Exception {
        FailSafeActivity activity = Robolectric.buildActivity(FailSafeActivity.class).setup().get();

        // Calling the default handler directly acts out an uncaught crash on the current thread
        // without throwing inside the test.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        // The handler writes phonelink.txt in external storage, and each entry begins with a
        // dashed separator line.
        File log = new File(Environment.getExternalStorageDirectory(), "phonelink.txt");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.startsWith("----------------\n"));
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));
        // The stack trace must include this test method, because the exception was created here.
        assertTrue(text.contains(ScreensTest.class.getName() + ".crashIsLoggedAndAppExits"));
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill, so the handler's call that ends the app's own process
        // can be checked without ending the test run.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
