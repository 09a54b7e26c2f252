/*
 * Stand-in written for this project: the process-list library is not served under these names.
 * Thrown when a process is not an app process.
 */
package com.jaredrummler.android.processes.models;

public class b extends Exception
{
	public b(int pid)
	{
		super("The process " + pid + " does not belong to any application");
	}
}
