/*
 * Stand-in written for this project for the process-list library's model. The library is served
 * (com.jaredrummler:android-processes), but it takes a process for an app only when a /data/data
 * folder of that name exists, which a machine that is not Android lacks. It reads one process's
 * entries under /proc.
 */
package com.jaredrummler.android.processes.models;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

public class AndroidAppProcess
{
	/** An app package name, with an optional ":suffix" for its other processes. */
	private static final Pattern PROCESS_NAME =
			Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+(:[A-Za-z0-9_.]+)?");

	/** The process id. */
	private final int pid;

	/** The process name: the first field of /proc/pid/cmdline. */
	public final String name;

	/** The real uid from /proc/pid/status. */
	public final int uid;

	/** False when the process sits in Android's background group. */
	public final boolean foreground;

	public AndroidAppProcess(int pid) throws IOException, NotAndroidAppProcessException
	{
		this.pid = pid;
		String cmdline = read("cmdline");
		int end = cmdline.indexOf('\0');
		name = (end < 0 ? cmdline : cmdline.substring(0, end)).trim();
		if (!PROCESS_NAME.matcher(name).matches())
			throw new NotAndroidAppProcessException(pid);

		int uid = -1;
		for (String line : read("status").split("\n"))
		{
			if (line.startsWith("Uid:"))
			{
				uid = Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
				break;
			}
		}
		this.uid = uid;
		foreground = !read("cgroup").contains("bg_non_interactive");
	}

	/** The package name: the process name before any ':'. */
	public String getPackageName()
	{
		return name.split(":")[0];
	}

	/** The oom_score_adj of the process, 0 for the app in front. */
	public int oom_score_adj() throws IOException
	{
		return Integer.parseInt(read("oom_score_adj").trim());
	}

	private String read(String file) throws IOException
	{
		return new String(Files.readAllBytes(new File("/proc/" + pid, file).toPath()),
				StandardCharsets.UTF_8);
	}

	/** Thrown when a process is not an app process. */
	public static final class NotAndroidAppProcessException extends Exception
	{
		public NotAndroidAppProcessException(int pid)
		{
			super("The process " + pid + " does not belong to any application");
		}
	}
}
