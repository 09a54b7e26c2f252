/*
 * Scans /proc for numeric process directories, builds an AndroidAppProcess for each one and keeps
 * only those that pass the foreground, uid, name and launch-intent filters. The scan runs on the
 * calling thread on every call, and nothing is cached. Both log overloads stay silent unless
 * loggingEnabled is true.
 */
package com.jaredrummler.android.processes;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Helper methods for retrieving {@link AndroidAppProcess}es. */
public class AndroidProcesses
{
	/**
	 * Static and private, and this class never sets it, so both log methods write nothing here.
	 */
	private static boolean loggingEnabled = false;

	/** Get a list of running Apps. */
	public static List<AndroidAppProcess> getRunningForegroundApps(Context ctx)
	{
		List<AndroidAppProcess> procList = new ArrayList<AndroidAppProcess>();
		// The result follows the order of listFiles, which promises no order.
		File[] files = new File("/proc").listFiles();
		PackageManager pm = ctx.getPackageManager();

		for (File file : files)
		{
			if (file.isDirectory())
			{
				int pid;
				try
				{
					// Only numeric directory names are process entries. Others, such as "self",
					// are skipped.
					pid = Integer.parseInt(file.getName());
				}
				catch (NumberFormatException e)
				{
					continue;
				}

				try
				{
					// As the catches below show, the constructor can throw
					// NotAndroidAppProcessException, which drops the pid without a log, or
					// IOException, which is logged; neither stops the scan.
					AndroidAppProcess process = new AndroidAppProcess(pid);

					// An entry is dropped when foreground is false, when uid lies in 1000..9999, or
					// when name contains ":".
					if ((!process.foreground) || (process.uid >= 1000 && process.uid <= 9999)
							|| process.name.contains(":"))
						continue;

					// Packages without a launch intent are left out.
					if ((pm.getLaunchIntentForPackage(process.getPackageName()) == null))
						continue;

					procList.add(process);
				}
				catch (AndroidAppProcess.NotAndroidAppProcessException e)
				{
					// Do nothing
				}
				catch (IOException e)
				{
					// The pid is formatted into the message only when logging is enabled.
					log(e, "Error reading from /proc/%d.", pid);
				}
			}
		}
		return procList;
	}

	public static void log(String message, Object... args)
	{
		// Logging happens only when loggingEnabled is set, and it starts false.
		if (loggingEnabled)
		{
			// The message is formatted only when args are given, so a literal "%" with no args is
			// logged unchanged.
			if (args.length != 0)
				message = String.format(message, args);
			Log.d("AndroidProcesses", message);
		}
	}

	public static void log(Throwable tr, String message, Object... args)
	{
		if (loggingEnabled)
		{
			if (args.length != 0)
				message = String.format(message, args);
			Log.d("AndroidProcesses", message, tr);
		}
	}
}
