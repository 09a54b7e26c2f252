package com.jaredrummler.android.processes;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.jaredrummler.android.processes.models.b;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Helper methods for retrieving {@link AndroidAppProcess}es. */
public class a
{
	private static boolean a = false;

	/** Get a list of running Apps. */
	public static List<AndroidAppProcess> a(Context ctx)
	{
		List<AndroidAppProcess> procList = new ArrayList<AndroidAppProcess>();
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
					AndroidAppProcess process = new AndroidAppProcess(pid);

					// An entry is dropped when a_3 is false, when b lies in 1000..9999, or when c
					// contains ":".
					if ((!process.a_3) || (process.b >= 1000 && process.b <= 9999)
							|| process.c.contains(":"))
						continue;

					// Packages without a launch intent are left out.
					if ((pm.getLaunchIntentForPackage(process.a()) == null))
						continue;

					procList.add(process);
				}
				catch (b e)
				{
					// Do nothing
				}
				catch (IOException e)
				{
					a(e, "Error reading from /proc/%d.", pid);
				}
			}
		}
		return procList;
	}

	public static void a(String message, Object... args)
	{
		// Logging happens only when the flag a is set, and it starts false.
		if (a)
		{
			// The message is formatted only when args are given, so a literal "%" with no args is
			// logged unchanged.
			if (args.length != 0)
				message = String.format(message, args);
			Log.d("AndroidProcesses", message);
		}
	}

	public static void a(Throwable tr, String message, Object... args)
	{
		if (a)
		{
			if (args.length != 0)
				message = String.format(message, args);
			Log.d("AndroidProcesses", message, tr);
		}
	}
}
