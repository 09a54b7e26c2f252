/*
 * Stand-in written for this project: the process-list library is not served under these names.
 * It reads one process's entries under /proc.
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
	public final String c;

	/** The real uid from /proc/pid/status. */
	public final int b;

	/** False when the process sits in Android's background group. */
	public final boolean a_3;

	public AndroidAppProcess(int pid) throws IOException, b
	{
		this.pid = pid;
		String cmdline = read("cmdline");
		int end = cmdline.indexOf('\0');
		c = (end < 0 ? cmdline : cmdline.substring(0, end)).trim();
		if (!PROCESS_NAME.matcher(c).matches())
			throw new b(pid);

		int uid = -1;
		for (String line : read("status").split("\n"))
		{
			if (line.startsWith("Uid:"))
			{
				uid = Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
				break;
			}
		}
		b = uid;
		a_3 = !read("cgroup").contains("bg_non_interactive");
	}

	/** The package name: the process name before any ':'. */
	public String a()
	{
		return c.split(":")[0];
	}

	/** The oom_score_adj of the process, 0 for the app in front. */
	public int c() throws IOException
	{
		return Integer.parseInt(read("oom_score_adj").trim());
	}

	private String read(String name) throws IOException
	{
		return new String(Files.readAllBytes(new File("/proc/" + pid, name).toPath()),
				StandardCharsets.UTF_8);
	}
}
