/*
 * An Android service that links the phone to a device over Bluetooth. onStartCommand sets up the
 * shared handler, the report timer list and the launcher app lists, then sends message 1 to that
 * handler. Callbacks named on… then move through connection, reader start, handshake with up to
 * three tries, and state reports. Each report is followed by a 2000 ms timer kept in reportTimers,
 * and onReportAck cancels the oldest timer in send order, with txLock guarding the list. onCreate
 * starts the one-second foreground monitor and a partial wake lock. onDestroy stops the timers and
 * the reader, then releaseResources clears the static lists and the address.
 */
package com.galvinia.RunStsR.service;

import android.app.Service;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.galvinia.RunStsR.FailSafeActivity;
import com.galvinia.RunStsR.ListActivity;
import com.galvinia.RunStsR.NoAppActivity;
import com.galvinia.RunStsR.R;
import com.galvinia.RunStsR.RunStsRApplication;
import com.galvinia.RunStsR.WarningActivity;
import com.galvinia.RunStsR.bluetooth.BtTestThread;
import com.galvinia.RunStsR.model.AppInfo;
import com.galvinia.RunStsR.util.ByteUtils;
import com.galvinia.RunStsR.util.CollectionUtils;
import com.galvinia.RunStsR.util.Logger;
import com.galvinia.RunStsR.util.SemaphoreGate;
import com.galvinia.RunStsR.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

/**
 * Links to the device over Bluetooth SPP. A foreground-app monitor runs every second, and state
 * reports are sent as frames. Debug mode (appState.isDebugMode()) builds and logs every frame but
 * never writes one to the socket.
 */
public class RunStsRService extends Service
{
    static final String logTag = RunStsRService.class.getSimpleName();
    /**
     * The standard Serial Port Profile service UUID.
     */
    static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
 
    BluetoothSocket btSocket = null;
    private BtConnectionThread recvThread = null;
    
    /**
     * Static lists shared with other classes. loadAppList refills them and releaseResources clears
     * them.
     */
    public static ArrayList naviApps = new ArrayList();
    public static ArrayList musicApps = new ArrayList();
    
    public static ArrayList naviPackages = new ArrayList();
    public static ArrayList musicPackages = new ArrayList();

    /**
     * Set in onStartCommand and nulled in releaseResources; sendHandlerMessage drops messages
     * while it is null.
     */
    public static ServiceHandler serviceHandler;

    private Timer monitorTimer = null;
    
    ForegroundAppMonitor monitorTask = null;

    /**
     * Holds the pending report timers in send order, so index 0 is the oldest unacknowledged
     * report.
     */
    ArrayList reportTimers;
    
    /**
     * Guards reportTimers between sendReport, onReportAck and cancelReportTimers, which can run on
     * different threads.
     */
    SemaphoreGate txLock = new SemaphoreGate(true);
    
    int errorCode;
    
    /**
     * 0 blocks state reports and makes acks ignored, 1 treats an ack as the handshake reply, and
     * any other value treats acks as report acknowledgements.
     */
    int handshakeState = 0;
    /**
     * Counts failed tries for connection and for handshake. It is reset on start, on connect and
     * on handshake success, and three failures end the service.
     */
    int retryCount;

    /**
     * Released in onReportAck when the handshake reply arrives.
     */
    SemaphoreGate rxLock = new SemaphoreGate(false);

    private PowerManager.WakeLock wakeLock = null;
    
    private void showToast(int id)
    {
        Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Always asks for a retry timer.
     */
    private synchronized void reportState(int category, int warning, int width, int height)
    {
        sendReport(category, warning, width, height, true);
    }

    /**
     * The frame is built and logged before any check, so debug mode and disconnected states still
     * log it. Nothing is sent without a connected socket and a nonzero handshakeState. After
     * sending, a one-shot timer carrying the same report values is scheduled for 2000 ms and
     * queued under txLock, to be cancelled by the matching ack.
     */
    final synchronized void sendReport(int category, int warning, int width, int height, boolean useTimer)
    {
        Logger.info(logTag, String.format("Report12: type=%d, warning=%d, w=%d, h=%d", 
                                                category, warning, width, height));
        
        byte[] buf = new byte[32];        
        int len = FrameEncoder.encodeFrameWithoutSync(category, warning, 
                                                width, height, buf);

        Logger.info(logTag, "data pack begin...");
        ByteUtils.logBytes(buf, len, logTag, 'i');
        Logger.info(logTag, "data pack end");
        
        if (appState.isDebugMode())
        {
            Logger.info(logTag, "debug mode, Report12 return");
            return;
        }
        
        if ((null == btSocket) || (!btSocket.isConnected()))
        {
            Logger.error(logTag, "BT SPP no connect, can not report!");
            return;
        }
        else if (0 == handshakeState)
        {
            Logger.error(logTag, "no handshake, can not report!");
            return;
        }

        recvThread.sendData(buf, len);
        
        if (useTimer)
        {
            Timer t = new Timer();
            t.schedule(new PendingTimerTask(this, category, warning, width, height, useTimer, t), 2000);
            txLock.acquire();
            reportTimers.add(t);
            txLock.release();
        }
    }
  
    void onPhoneStateChanged(Message msg)
    {
        // For example, arg1 0x04380780 gives width 1080 and height 1920.
        int category = msg.arg2;
        // arg1 packs the width in the high 16 bits and the height in the low 16 bits
        int hi = (msg.arg1 >> 16) & 0xffff;
        int low = msg.arg1 & 0x0000ffff;

        Logger.info(logTag, String.format("recv MSG_PHONE_STATE_CHANGED, AppType=%d, W=%d, H=%d", category, hi, low));

        int warning = appState.getWarningState();

        // Any nonzero warning state, including the 3 set by releaseResources, suppresses
        // monitor-driven reports.
        if (0 != warning)
        {
            Logger.error(logTag, String.format("m_nWarningState=%d, report fobidden!", warning));
            return;
        }
        else
        {
            reportState(category, warning, hi, low);
        }
    }
  
    synchronized final void onRequestPhoneStatus(int status)
    {
        Logger.info(logTag, "recv MSG_REQUEST_PHONE_STATUS");

        // Status bits: 7 connection, 5 pending, 3 last, 2 temp, 1 aux, 0 extra. Bits 6 and 4 are
        // ignored. For example, 0xA5 gives 1, 1, 0, 1, 0, 1. A sign-extended byte still works,
        // since only the low bits are read.
        appState.setConnectionState((status & 0x80) >> 7);
        appState.setPendingState((status & 0x20) >> 5);
        appState.setLastState((status & 0x8) >> 3);
        appState.setTempState((status & 0x4) >> 2);
        appState.setAuxState((status & 0x2) >> 1);
        appState.setExtraState((status & 0x1) >> 0);

        // The ack echoes the raw status value with the current category, warning and screen size.
        sendAck(status);
    }

    private static boolean running = false;

    public static boolean isRunning()
    {
        return running;
    }
  
    /**
     * Unlike sendReport, it does not require handshakeState to be nonzero and schedules no retry
     * timer.
     */
    private void sendAck(int status)
    {
        int category = monitorTask.getLastCategory();
        int warning = appState.getWarningState();
        int width = monitorTask.getScreenWidth();
        int height = monitorTask.getScreenHeight();

        Logger.info(logTag, String.format("Ack11: type=%d, warning=%d, w=%d, h=%d", 
                category, warning, width, height));
        
        byte[] buf = new byte[32];        
        int len = FrameEncoder.encodeFrame(status, category, warning, width, height, buf);

        Logger.info(logTag, "data pack begin...");
        ByteUtils.logBytes(buf, len, logTag, 'i');
        Logger.info(logTag, "data pack end");
        
        if (appState.isDebugMode())
        {
            Logger.info(logTag, "debug mode, Ack11 return");
            return;
        }
        
        if ((null == btSocket) || (!btSocket.isConnected()))
        {
            Logger.error(logTag, "BT SPP no connect, can not send data!");
            return;
        }
        
        recvThread.sendData(buf, len);
    }


    /**
     * 1 opens the warning screen, and 2 or 3 pick a list screen; any other value is ignored.
     */
    final void onRequestShowUi(int appType)
    {
        Logger.info(logTag, "recv MSG_REQUEST_SHOW_UI");
        
        if (1 == appType)
        {
            startWarningActivity();
        }
        else if ((2 == appType) || (3 == appType))
        {
            showActivity(appType);
        }
    }
  
    RunStsRApplication appState;

    /**
     * Only launcher activities whose package appears in the music or navigation resource array are
     * kept, in display-name order. A package in both arrays goes to the music lists only. The four
     * lists are cleared first, so repeated refreshes do not pile up entries.
     */
    private void loadAppList()
    {
        ArrayList musicsList = new ArrayList();
        
        String[] stmusicsList = getResources().getStringArray(R.array.music_list);

        for (int i = 0; i < stmusicsList.length; ++i)
        {
            musicsList.add(stmusicsList[i]);
        }

        ArrayList naviList = new ArrayList();
        String[] stnaviList = getResources().getStringArray(R.array.navi_list);

        for (int i = 0; i < stnaviList.length; ++i)
        {
            naviList.add(stnaviList[i]);
        }
        
        PackageManager pm = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List appList = pm.queryIntentActivities(mainIntent, 0);
        Collections.sort(appList, new ResolveInfo.DisplayNameComparator(pm));

        musicApps.clear();
        naviApps.clear();
        
        musicPackages.clear();
        naviPackages.clear();
        
        for (Iterator i = appList.iterator(); i.hasNext(); ) 
        {
            ResolveInfo info = (ResolveInfo) i.next();

            String packageName = info.activityInfo.packageName;
            
            if (!musicsList.contains(packageName) 
                    && !naviList.contains(packageName))
            {
                continue;
            }
            
            String className = info.activityInfo.name;
            String displayName = (String) info.loadLabel(pm);

            displayName = displayName.trim();
            
            Drawable icon = info.loadIcon(pm);
            
            Intent intent = new Intent();
            ComponentName cn = new ComponentName(packageName, className);
            intent.setComponent(cn);

            AppInfo appInfo = new AppInfo();
            appInfo.setLabel(displayName);
            appInfo.setPackageName(packageName);
            appInfo.setIcon(icon);
            appInfo.setIntent(intent);

            if (musicsList.contains(packageName))
            {
                musicApps.add(appInfo);
                musicPackages.add(packageName);
            }
            else if (naviList.contains(packageName))
            {
                naviPackages.add(packageName);
                naviApps.add(appInfo);
            }
        }
    }
    
    private void showActivity(int lastCategory)
    {
        appState.setMode(lastCategory); 
        
        // Category 2 selects the navigation packages; 3, and any other value, selects the music
        // packages.
        ArrayList apps = (2 == lastCategory) ? naviPackages : musicPackages;
        
        if (CollectionUtils.isEmpty(apps))
        {
            Logger.info(logTag, "request show NoAppActivity...");            
            startNoAppActivity();
        }
        else
        {
            Logger.info(logTag, "request show ListActivity...");
            startListActivity();
        }        
    }

    final void startHandshake()
    {
        new SocketConnectThread(this).start();
    }
    
    final void sendHandlerMessage(int what)
    {
        if (null != serviceHandler)
        {
            serviceHandler.sendEmptyMessage(what);
        }
    }
    
    /**
     * Codes 9000 to 9002 stop the service at once, and 9003 retries the connection. Other codes do
     * nothing. With retryCount starting at 0, the third 9003 reaches 3: outside debug mode it
     * opens the fail-safe screen and stops; in debug mode it switches to the test thread and
     * starts the handshake anyway.
     */
    final void onConnectionError()
    {
        switch (errorCode)
        {
            case 9000:
            case 9001:
            case 9002:
            {
                showToast(R.string.toast_2);
                stopSelf();
                break;
            }
            case 9003:
            {
                this.retryCount += 1;

                if (this.retryCount < 3)
                {
                    startHandshake();
                }
                else
                {
                    if (!appState.isDebugMode())
                    {
                        startFailSafeActivity();
                        stopSelf();
                        break;
                    }
                    else
                    {
                        new BtTestThread(null, serviceHandler).start();
                        retryCount = 0;
                        startHandshakeTask();
                        break;
                    }
                }

                break;
            }
        }
    }

    private void startFailSafeActivity()
    {
        Intent intent = new Intent();
        intent.setClass(this, FailSafeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
   
    /**
     * In debug mode no reader runs on btSocket; a BtTestThread is started with a null socket and
     * serviceHandler instead. retryCount is reset because the same counter now counts handshake
     * tries.
     */
    final void onConnected()
    {
        showToast(R.string.toast_1);

        if (!appState.isDebugMode())
        {
            recvThread = new BtConnectionThread(btSocket, serviceHandler);
            recvThread.start();
        }
        else
        {
            new BtTestThread(null, serviceHandler).start();
        }

        this.retryCount = 0;
        this.startHandshakeTask();
    }
       
    private void startHandshakeTask()
    {
        new HandshakeThread(this).start();
    }

    /**
     * As in onConnectionError, the third failure gives up: the fail-safe screen opens and the
     * service stops.
     */
    final void onHandshakeFailed()
    {
        Logger.error(logTag, "handshake failed!");

        this.retryCount += 1;

        if (this.retryCount < 3)
        {
            startHandshakeTask();
        }
        else
        {
            startFailSafeActivity();
            stopSelf();
        }
    }

    final void onHandshakeOk()
    {
        Logger.debug(logTag, "handshake ok!");
        this.retryCount = 0;
    }
   
    final void onDisconnected()
    {
        showToast(R.string.toast_6);
        stopSelf();
    }
    
    /**
     * Acks are matched to reports by order alone. Each ack cancels the timer at index 0, so one
     * lost ack shifts every later match by one.
     */
    final void onReportAck()
    {
        if (0 == handshakeState)
        {
            return;            
        }
        else if (1 == handshakeState)
        {
            Logger.info(logTag, "recv handshake reply!");
            this.rxLock.release();
        }
        else
        {
            Logger.info(logTag, "recv MSG_PHONE_STATUS_REPORT_ACK");

            txLock.acquire();
            
            if (!CollectionUtils.isEmpty(reportTimers))
            {
                Timer t = (Timer) reportTimers.remove(0);
                
                if (null != t)
                {
                    t.cancel();
                    Logger.debug(logTag, "kill report timer at index0 ok!");
                }
            }
            else
            {
                Logger.warn(logTag, "no report timer running!");
            }
            
            txLock.release();
        }
    }
       
    private void startWarningActivity()
    {
        Logger.info(logTag, "request show WarningActivity...");            
        
        Intent iWarning = new Intent();
        iWarning.setClass(this, WarningActivity.class);
        iWarning.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                          Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(iWarning);
    }
    
    private void startNoAppActivity()
    {
        Intent it = new Intent();
        it.setClass(RunStsRService.this, NoAppActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);
    }
    
    private void startListActivity()
    {
        Intent it = new Intent();
        it.setClass(RunStsRService.this, ListActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);
    }
    
    /**
     * The report with warning 1 is sent before the state is stored, so onPhoneStateChanged's gate
     * does not block it. A repeat call while already in state 1 does nothing.
     */
    final void onWarningNotAccepted()
    {
        Logger.warn(logTag, "recv MSG_WARNING_NOACCEPTED");
        
        if (1 == appState.getWarningState())
        {
            return;
        }
        
        reportState(monitorTask.getLastCategory(), 1, monitorTask.getScreenWidth(),
        			monitorTask.getScreenHeight());            
        
        appState.setWarningState(1);
    }
   
    /**
     * Mirrors onWarningNotAccepted: it reports warning 0 and only then clears the state.
     */
    final void onWarningAccepted()
    {
        Logger.info(logTag, "recv MSG_WARNING_ACCEPTED");            

        if (0 == appState.getWarningState())
        {
            return;
        }

        reportState(monitorTask.getLastCategory(), 0, monitorTask.getScreenWidth(),
        			monitorTask.getScreenHeight());            

        appState.setWarningState(0);
    }

    final void onRefreshAppList()
    {
        Logger.info(logTag, "recv MSG_REFRESH_APP_LIST");            

        refreshApps();

        if (null != ListActivity.handler)
        {
            Logger.info(logTag, "ListActivity running, need refresh!");
            
            // Message 9 tells the list screen to reload from the refreshed static lists.
            ListActivity.handler.sendEmptyMessage(9);
        }
    }

    private void stopMonitorTimer()
    {
        if (null != this.monitorTimer)
        {
            this.monitorTimer.cancel();        
            this.monitorTimer = null;
        
            Logger.debug(logTag, "kill monitor timer ok!");
        }
    }

    /**
     * All queued timers are cancelled and the list emptied under txLock, so no retry fires after
     * shutdown.
     */
    private void cancelReportTimers()
    {
        txLock.acquire();
        
        if (!CollectionUtils.isEmpty(reportTimers))
        {
            Iterator it = reportTimers.iterator();
            
            while (it.hasNext())
            {
                Timer t = (Timer) it.next();
                
                if (null != t)
                {
                    t.cancel();
                }
            }
            
            reportTimers.clear();
            
            Logger.debug(logTag, "kill all report timers ok!");
        }
        
        txLock.release();
    }

    private void releaseResources()
    {
        naviApps.clear();
        musicApps.clear();

        musicPackages.clear();
        naviPackages.clear();

        // Nulling the handler makes later sendHandlerMessage calls no-ops.
        serviceHandler = null;
        
        if (!CollectionUtils.isEmpty(reportTimers))
        {
            reportTimers.clear();
            reportTimers = null;
        }

        // State 3 is nonzero, so onPhoneStateChanged blocks any report that still arrives.
        appState.setWarningState(3);
        RunStsRApplication.setBluetoothAddress(null);

        if (null != this.wakeLock)
        {
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }

    synchronized void refreshApps()
    {
        loadAppList();
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
    
    private final IBinder binder = new LocalBinder(this);

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        Logger.info(logTag, "PhoneLinkService.onCreate()");

        appState = (RunStsRApplication) getApplication();
        this.monitorTask = new ForegroundAppMonitor(this);
        this.monitorTimer = new Timer();
        // First run at once, then every 1000 ms, until stopMonitorTimer cancels it.
        this.monitorTimer.schedule(this.monitorTask, 0, 1000);

        Logger.debug(logTag, "start monitor timer ok!");

        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; releaseResources releases
        // it.
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
        
        if (null != this.wakeLock)
        {
            this.wakeLock.acquire();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Logger.info(logTag, "PhoneLinkService.onDestroy");
        
        this.stopMonitorTimer();
        this.cancelReportTimers();
        
        // In debug mode the socket is closed here. Otherwise cancel closes the reader's input, and
        // the reader thread then closes the output and the socket itself.
        if (null != btSocket)
        {
            if (appState.isDebugMode())
            {
                try
                {
                    btSocket.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
        
                btSocket = null;
            }
            else
            {
                if (btSocket.isConnected())
                {
                    recvThread.cancel();
                    recvThread = null;
                }
                
                btSocket = null;
            }
        }
        
        // Checked before releaseResources, which clears the address.
        if (!StringUtils.isBlank(RunStsRApplication.getBluetoothAddress()))
        {
            showToast(R.string.toast_7);
        }
        
        releaseResources();
        
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String addr = RunStsRApplication.getBluetoothAddress();
            
        // Without a stored address the service stops and none of the setup below runs.
        if (StringUtils.isBlank(addr))
        {
            stopSelf();
        }
        else
        {
            showToast(R.string.toast_4);

            running = true;
            serviceHandler = new ServiceHandler(this);
            reportTimers = new ArrayList();
            // App lists are loaded before message 1 is sent, so they are ready when the handler
            // handles it.
            refreshApps();
            retryCount = 0;            
            sendHandlerMessage(1);
        }

        // If the system kills the service, it restarts it and delivers the last intent again.
        return START_REDELIVER_INTENT;
    }
}
