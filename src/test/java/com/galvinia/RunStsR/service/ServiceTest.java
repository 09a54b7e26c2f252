/*
 * Starts the real service through Robolectric's service controller and plays the headset through
 * the shadow Bluetooth socket: the test writes 16-byte frames into the socket's input pipe and
 * reads the app's frames from its output sink. Most tests first run handshake, which waits for the
 * app's opening frame, answers it and waits until the monitor has sampled the front app. Helpers
 * poll with waitFor, so background threads and main-looper messages both make progress. Headset
 * frames start 55 AA, the app's start AA 55, and both end in a CRC of the first 14 bytes, low byte
 * first.
 */
package com.galvinia.RunStsR.service;

import static com.galvinia.RunStsR.TestApps.ADDRESS;
import static com.galvinia.RunStsR.TestApps.app;
import static com.galvinia.RunStsR.TestApps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galvinia.RunStsR.FailSafeActivity;
import com.galvinia.RunStsR.ListActivity;
import com.galvinia.RunStsR.NoAppActivity;
import com.galvinia.RunStsR.R;
import com.galvinia.RunStsR.RunStsRApplication;
import com.galvinia.RunStsR.TestApps;
import com.galvinia.RunStsR.WarningActivity;
import com.galvinia.RunStsR.model.AppInfo;
import com.galvinia.RunStsR.util.Crc16;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Timer;

/**
 * Runs RunStsRService as Android starts it; Robolectric's Bluetooth socket plays the headset.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {


    private ServiceController<RunStsRService> controller;
    /**
     * Set by start; the tests read its btSocket, handshake state, report timers and monitor task
     * directly.
     */
    private RunStsRService service;

    @Before
    public void setUp() {
        TestApps.enableBluetooth();
        // Three launchable apps; loading keeps two of them as music apps and none as navigation
        // apps.
        TestApps.install("com.spotify.music", "Spotify");
        TestApps.install("com.amazon.mp3", "Amazon Music");
        TestApps.install("org.example.other", "Other");
        // Marks this app as used at time 1000, so the monitor first sees the app itself in front.
        used(app().getPackageName(), 1000);
        RunStsRApplication.setBluetoothAddress(ADDRESS);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) {
            controller.destroy();
        }
        // Destroying first and then waiting for the link threads keeps late messages out of the
        // next test.
        TestApps.awaitLinkThreads();
    }

    private void used(String packageName, long time) {
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        // One usage record spanning all time; tests later give another package a lastTimeUsed
        // above 1000 to change which app is newest.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE)
                .setLastTimeUsed(time).build());
    }

    private void start() {
        // startCommand with flags 0 and start id 1 runs onStartCommand as an ordinary start.
        controller = Robolectric.buildService(RunStsRService.class, new Intent()).create()
                .startCommand(0, 1);
        service = controller.get();
    }

    /** Writes a headset frame: 55 AA, type at [3], argument at [4], CRC low byte first. */
    static byte[] headsetFrame(int type, int arg) {
        byte[] frame = new byte[16];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        frame[3] = (byte) type;
        frame[4] = (byte) arg;
        // The CRC covers bytes 0 to 13 and is stored low byte first at 14 and 15; byte 2 and bytes
        // 5 to 13 stay zero.
        int crc = new Crc16().computeCrc(frame, 14);
        frame[14] = (byte) crc;
        frame[15] = (byte) (crc >> 8);
        return frame;
    }

    private void send(byte[] frames) throws IOException {
        // Bytes written to the feeder become what the service reads from btSocket's input stream.
        PipedOutputStream feeder = shadowOf(service.btSocket).getInputStreamFeeder();
        feeder.write(frames);
        feeder.flush();
    }

    /** Reads the next 16-byte frame the app wrote. */
    private byte[] nextFrame() throws Exception {
        InputStream sink = shadowOf(service.btSocket).getOutputStreamSink();
        // Waits for a whole frame, so the read below gets exactly 16 bytes.
        waitFor(() -> available(sink) >= 16);
        byte[] frame = new byte[16];
        assertEquals(16, sink.read(frame));
        assertEquals(0xAA, frame[0] & 0xff);
        assertEquals(0x55, frame[1] & 0xff);
        assertEquals(new Crc16().computeCrc(frame, 14), (frame[14] & 0xff) | (frame[15] & 0xff) << 8);
        return frame;
    }

    private static int available(InputStream in) {
        try {
            // An IOException counts as nothing available, so waitFor keeps polling instead of
            // failing at once.
            return in.available();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Waits for the next activity the app starts and returns its class name. */
    private static String nextStartedActivity() throws InterruptedException {
        // peek leaves the intent queued; the get below then removes it, so the next call sees the
        // following start.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Starts the service, completes the handshake with the headset's ack and waits for the
     * monitor's first sample (this app in front).
     */
    private void handshake() throws Exception {
        start();
        waitFor(() -> service.btSocket != null && service.btSocket.isConnected());
        // The app's first frame after connecting has type 0x12, and a type 2 frame with argument 0
        // is the reply that completes the handshake.
        assertEquals(0x12, nextFrame()[3]);
        send(headsetFrame(2, 0));
        // handshakeState 2 marks the finished handshake, and category 3 is what the monitor
        // reports while this app is in front.
        waitFor(() -> service.handshakeState == 2 && service.monitorTask.getLastCategory() == 3);
    }

    @Test
    public void startLinksAndHandshakes() throws Exception {
        handshake();

        // Both toast_4 and toast_1 must have appeared on the way through connect and handshake.
        assertTrue(ShadowToast.showedToast(app().getString(R.string.toast_4)));
        assertTrue(ShadowToast.showedToast(app().getString(R.string.toast_1)));
        // Of the three installed apps, two become music apps, with Amazon Music first and
        // com.spotify.music second in the package list; org.example.other is left out.
        assertEquals(2, RunStsRService.musicApps.size());
        assertEquals("Amazon Music", ((AppInfo) RunStsRService.musicApps.get(0)).getLabel());
        assertEquals("com.spotify.music", RunStsRService.musicPackages.get(1));
        assertTrue(RunStsRService.naviApps.isEmpty());
        // A link that succeeds on its first attempt needs no retry.
        assertEquals(0, service.retryCount);
    }

    @Test
    public void blankAddressStopsAtOnce() {
        // A blank address makes onStartCommand stop the service during the start itself, so the
        // checks need no waiting.
        RunStsRApplication.setBluetoothAddress(" ");
        start();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(RunStsRService.isRunning());
    }

    @Test
    public void thirdFailedConnectOpensFailSafe() throws Exception {
        // Creating and closing an RFCOMM socket for the headset address and sppUuid before start
        // sets up the failing connect that this test relies on.
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(RunStsRService.sppUuid).close();
        start();

        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // Three attempts are made before the service gives up, stops itself and opens
        // FailSafeActivity.
        assertEquals(3, service.retryCount);
        assertEquals(FailSafeActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void thirdUnansweredHandshakeOpensFailSafe() throws Exception {
        // No reply is sent, so every handshake attempt goes unanswered; after three attempts the
        // state is still 0.
        start();

        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(3, service.retryCount);
        assertEquals(0, service.handshakeState);
        assertEquals(FailSafeActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void lostLinkStops() throws Exception {
        handshake();

        // Closing the feeder ends the service's input stream, which the service treats as a lost
        // link: it shows toast_6 and stops.
        shadowOf(service.btSocket).getInputStreamFeeder().close();

        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowToast.showedToast(app().getString(R.string.toast_6)));
    }

    @Test
    public void statusRequestIsStoredAndAcked() throws Exception {
        handshake();

        // A type 1 frame is a status request, and its argument comes back in the ack.
        send(headsetFrame(1, 0xA5));

        byte[] ack = nextFrame();
        assertEquals(0x11, ack[3]);
        assertEquals((byte) 0xA5, ack[4]);
        // Byte 9 holds the category in its high nibble and the warning state in bits 2 and 3; here
        // both are 3.
        int header = ack[9];
        assertEquals(3, header >> 4);
        assertEquals(3, (header >> 2) & 3);
        // The request also sets six private fields of the application, which are read by
        // reflection, so these names must match the fields exactly.
        int[] states = { 1, 1, 0, 1, 0, 1 };
        String[] names = { "connectionState", "pendingState", "lastState", "tempState",
                "auxState", "extraState" };
        for (int i = 0; i < names.length; ++i) {
            java.lang.reflect.Field field = RunStsRApplication.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            assertEquals(names[i], states[i], field.getInt(app()));
        }
    }

    @Test
    public void showUiRequestsOpenScreens() throws Exception {
        handshake();

        // Type 5 asks for a screen: argument 0xF1 opens the warning screen, 3 opens the list in
        // mode 3, and 2 sets mode 2, where no navigation app is installed, and gives the no-app
        // screen.
        send(headsetFrame(5, 0xF1));
        assertEquals(WarningActivity.class.getName(), nextStartedActivity());

        send(headsetFrame(5, 3));
        assertEquals(ListActivity.class.getName(), nextStartedActivity());
        assertEquals(3, app().getMode());

        send(headsetFrame(5, 2));
        assertEquals(NoAppActivity.class.getName(), nextStartedActivity());
        assertEquals(2, app().getMode());
    }

    @Test
    public void badFramesAreSkippedAndGoodOnesInOneReadHandled() throws Exception {
        handshake();
        // A frame with a wrong sync byte and one with a flipped CRC bit come before two good
        // frames, all in a single write.
        byte[] badSync = headsetFrame(1, 0);
        badSync[1] = 0x55;
        byte[] badCrc = headsetFrame(1, 0);
        badCrc[14] ^= 1;
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        read.write(badSync);
        read.write(badCrc);
        read.write(headsetFrame(1, 0x80));
        read.write(headsetFrame(5, 1));

        send(read.toByteArray());

        // Type 5 with argument 1 opens the warning screen.
        assertEquals(WarningActivity.class.getName(), nextStartedActivity());
        assertEquals((byte) 0x80, nextFrame()[4]);
        // Only the 0x80 request gets an ack; the bad frames produce no output at all.
        assertEquals(0, available(shadowOf(service.btSocket).getOutputStreamSink()));
    }

    @Test
    public void frameSplitAcrossReadsIsHandled() throws Exception {
        handshake();
        byte[] request = headsetFrame(1, 0x80);
        ByteArrayOutputStream firstRead = new ByteArrayOutputStream();
        firstRead.write(headsetFrame(1, 0x20));
        // The first read gets a whole frame plus the first 8 bytes of the next one.
        firstRead.write(request, 0, 8);

        InputStream appInput = service.btSocket.getInputStream();
        send(firstRead.toByteArray());
        // Waiting until the app has drained its input makes the second half arrive in a separate
        // read.
        waitFor(() -> available(appInput) == 0);
        send(java.util.Arrays.copyOfRange(request, 8, 16));

        // Both requests are acked in order, which shows the 8 bytes left over were kept and joined
        // with the rest.
        assertEquals(0x20, nextFrame()[4]);
        assertEquals((byte) 0x80, nextFrame()[4]);
    }

    @Test
    public void badAddressGivesUpAtOnce() throws Exception {
        // A malformed address ends the attempt with toast_2 and no retries.
        RunStsRApplication.setBluetoothAddress("not-an-address");
        start();

        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowToast.showedToast(app().getString(R.string.toast_2)));
        assertEquals(0, service.retryCount);
    }

    @Test
    public void queuedReportTimersDropALateReport() throws Exception {
        handshake();
        Timer late = new Timer(true);
        // The task is built for late, the timer queued first, and run directly on the test thread;
        // the test expects the run to remove one queued timer and write no frame.
        service.reportTimers.add(late);
        service.reportTimers.add(new Timer(true));

        new PendingTimerTask(service, 1, 0, 320, 470, true, late).run();

        assertEquals(1, service.reportTimers.size());
        assertEquals(0, available(shadowOf(service.btSocket).getOutputStreamSink()));
    }

    @Test
    public void frontAppChangeIsReportedUntilAcked() throws Exception {
        // Warning state 0 lets front-app changes be reported; noReportWhileWarningIsSet uses 1 to
        // block them.
        app().setWarningState(0);
        handshake();

        // A use at 2000, later than this app's 1000, makes com.spotify.music the newest app.
        used("com.spotify.music", 2000);

        byte[] report = nextFrame();
        assertEquals(0x12, report[3]);
        assertEquals(1, report[9] >> 4);
        assertEquals(0, (report[9] >> 2) & 3);
        // With no ack, the same report is sent again with the same header byte.
        byte[] resent = nextFrame();
        assertEquals(report[9], resent[9]);
        // One report timer stays queued until the headset answers, and the type 2 frame then
        // clears it.
        waitFor(() -> service.reportTimers.size() == 1);
        send(headsetFrame(2, 0));
        waitFor(() -> service.reportTimers.isEmpty());
    }

    @Test
    public void noReportWhileWarningIsSet() throws Exception {
        app().setWarningState(1);
        handshake();

        used("com.spotify.music", 2000);
        waitFor(() -> service.monitorTask.getLastCategory() == 1);
        // The sleep and the idle give a report time to be written, so an empty sink means none was
        // sent.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, available(shadowOf(service.btSocket).getOutputStreamSink()));
    }

    @Test
    public void warningAnswerIsReportedOnce() throws Exception {
        handshake();
        WarningActivity screen = Robolectric.buildActivity(WarningActivity.class).setup().get();

        // Declining sets warning state 1 and sends one report whose warning bits are 1.
        screen.findViewById(R.id.btn_noaccept).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(1, app().getWarningState());
        byte[] report = nextFrame();
        assertEquals(0x12, report[3]);
        assertEquals(1, (report[9] >> 2) & 3);
        // Message 12 posted afterwards must not write a second report.
        RunStsRService.serviceHandler.sendEmptyMessage(12);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, available(shadowOf(service.btSocket).getOutputStreamSink()));
    }

    @Test
    public void destroyReleasesEverything() throws Exception {
        handshake();
        // onBind returns a LocalBinder whose service field is this instance.
        assertSame(service, ((LocalBinder) service.onBind(new Intent())).service);

        // Fetched before destroy, so the pipe can still be tested afterwards.
        PipedOutputStream feeder = shadowOf(service.btSocket).getInputStreamFeeder();
        controller.destroy();

        // Destroy shows toast_7, empties musicApps, clears the stored address, sets warning state
        // 3 and releases the wake lock.
        assertTrue(ShadowToast.showedToast(app().getString(R.string.toast_7)));
        assertTrue(RunStsRService.musicApps.isEmpty());
        assertNull(RunStsRApplication.getBluetoothAddress());
        assertEquals(3, app().getWarningState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(RunStsRService.isRunning());
        // A write to the pipe throws once the link is closed; reaching the throw below means the
        // link stayed open.
        try {
            feeder.write(headsetFrame(2, 0));
        } catch (IOException closed) {
            return;
        }
        throw new AssertionError("link still open");
    }
}
