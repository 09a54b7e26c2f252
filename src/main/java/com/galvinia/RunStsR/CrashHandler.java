/*
 * Becomes the process-wide uncaught exception handler once RunStsRApplication installs it. For
 * each crash it appends a timestamp, the exception text and its stack trace to a log file on
 * external storage. It then has the application finish its registered activities and kill the
 * process. The handler in place before it is kept, but is used only when the throwable is null.
 */
package com.galvinia.RunStsR;

import android.os.Environment;

import com.galvinia.RunStsR.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

//UncaughtException处理类
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    RunStsRApplication app;
    
    public CrashHandler(RunStsRApplication app) {
    	// Captured at construction, before the application installs this object, so it holds the
    	// handler that was set earlier.
    	this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
    }

    /**
     * Returns false only for a null throwable; any write failure is printed and swallowed, and
     * true is still returned.
     */
    private boolean writeCrashLog(Throwable e) {
        if(null == e) {
            return false;
        }
        
        Logger.info("CatchExcep", e.toString());
        try {
            StringBuffer sb = new StringBuffer();
            StackTraceElement[] stackArray = e.getStackTrace();
            for (int i = 0; i < stackArray.length; i++) {
                StackTraceElement element = stackArray[i];
                sb.append(element.toString() + "\n");
            }
    
            File logFile = new File(Environment.getExternalStorageDirectory(),
                                    "phonelink.txt");
            // Opened in append mode, so each crash adds to the same file, and try-with-resources
            // closes it.
            try (FileOutputStream fos = new FileOutputStream(logFile, true)) {
                fos.write("----------------\n".getBytes());
                // An entry is a dashed separator, a US-locale timestamp padded with spaces, the
                // exception text, then one stack frame per line; no newline follows the exception
                // text.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss     ", Locale.US);
                String datetime = sdf.format(new Date(System.currentTimeMillis()));
                fos.write(datetime.getBytes());
                fos.write(e.toString().getBytes());
                fos.write(sb.toString().getBytes());
            }
        } catch (Exception exceped) {
            exceped.printStackTrace();
        }
        
        return true;
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Because writeCrashLog returns false only for null, any real throwable goes to exitApp
        // and never reaches the earlier handler.
        if(!writeCrashLog(e) && null != defaultHandler) {
            defaultHandler.uncaughtException(thread, e);
        } else {
            app.exitApp();
        }
    }

}
