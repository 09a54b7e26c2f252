/*
 * Drives the manifest-registered receiver with headset, ACL, adapter-state and package broadcasts,
 * each one delivered by idling the main looper, and checks the stored headset address and which
 * service is started or stopped. Tests that need a running service start it for real and wait for
 * its link toast. Tear-down destroys that service and waits for its link threads, so none of them
 * outlives the test.
 */
package com.galvinia.RunStsR;

import static com.galvinia.RunStsR.TestApps.ADDRESS;
import static com.galvinia.RunStsR.TestApps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;

import com.galvinia.RunStsR.service.RunStsRService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Sends system broadcasts to the receiver that the manifest registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    /**
     * A second device address, used where an event must be ignored because it does not come from
     * the stored headset.
     */
    static final String OTHER = "66:77:88:99:AA:BB";

    private ServiceController<RunStsRService> service;

    @Before
    public void setUp() {
        TestApps.enableBluetooth();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (service != null) {
            service.destroy();
        }
        // Also runs when no service was started; the wait then returns on its first round, because
        // no link thread exists.
        TestApps.awaitLinkThreads();
    }

    /** Starts the service and waits until it has linked to the headset. */
    private void startService() throws InterruptedException {
        RunStsRApplication.setBluetoothAddress(ADDRESS);
        service = Robolectric.buildService(RunStsRService.class, new Intent()).create().startCommand(0, 1);
        // toast_1 is taken as the sign that the link is up, and waitFor idles the main looper so
        // the toast the service posts can appear.
        TestApps.waitFor(() -> ShadowToast.showedToast(app().getString(R.string.toast_1)));
    }

    private void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent headset(int state, String address) {
        return device(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED), address)
                .putExtra(BluetoothProfile.EXTRA_STATE, state);
    }

    private static Intent device(Intent intent, String address) {
        // getRemoteDevice gives a BluetoothDevice for the address, and the receiver reads it from
        // EXTRA_DEVICE.
        return intent.putExtra(BluetoothDevice.EXTRA_DEVICE,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    @Test
    public void headsetConnectStoresAddressAndStartsService() {
        // With no service running, a connecting headset's address is stored and the service is
        // started.
        broadcast(headset(BluetoothProfile.STATE_CONNECTED, ADDRESS));

        assertEquals(ADDRESS, RunStsRApplication.getBluetoothAddress());
        assertEquals(RunStsRService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void headsetConnectWhileRunningKeepsLink() throws InterruptedException {
        startService();

        // While the service runs, a second headset connecting neither replaces the stored address
        // nor starts another service.
        broadcast(headset(BluetoothProfile.STATE_CONNECTED, OTHER));

        assertEquals(ADDRESS, RunStsRApplication.getBluetoothAddress());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void onlyStoredHeadsetDisconnectStopsService() throws InterruptedException {
        startService();

        // An ACL drop from a device other than the stored one must stop nothing.
        broadcast(device(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED), OTHER));
        assertNull(shadowOf(app()).getNextStoppedService());

        // A headset-profile disconnect from the stored address stops the service and shows
        // toast_5.
        broadcast(headset(BluetoothProfile.STATE_DISCONNECTED, ADDRESS));
        assertEquals(RunStsRService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowToast.showedToast(app().getString(R.string.toast_5)));
    }

    @Test
    public void bluetoothOffStopsService() throws InterruptedException {
        startService();

        // The adapter is turned off first, and the state broadcast carries no extras.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));

        assertEquals(RunStsRService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void packageChangeReloadsListsAndRefreshesOpenList() throws InterruptedException {
        startService();
        // Mode 3 makes ListActivity show the music list.
        app().setMode(3);
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        boolean[] refreshed = { false };
        // The observer records whether the open list's adapter was told that its data changed.
        list.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed[0] = true;
            }
        });
        // Installed after the service started, so only a reload triggered by the broadcast can put
        // it into musicApps.
        TestApps.install("com.spotify.music", "Spotify");

        // Robolectric keeps the manifest receiver's actions but not its data scheme, so the
        // broadcast goes without the package: URI that Android attaches.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));

        assertEquals(1, RunStsRService.musicApps.size());
        assertTrue(refreshed[0]);
    }
}
