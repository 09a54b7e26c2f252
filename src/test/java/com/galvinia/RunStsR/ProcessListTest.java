/*
 * Starts real sleep processes whose command lines carry package-like names and checks which of
 * them the /proc scan reports. The test therefore needs a Linux host with bash.
 */
package com.galvinia.RunStsR;

import static com.galvinia.RunStsR.TestApps.app;
import static org.junit.Assert.assertEquals;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the /proc process list on this machine against processes named like packages.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessListTest {

    private static Process named(String name) throws Exception {
        // exec -a replaces argv[0], which is what /proc/<pid>/cmdline begins with.
        Process process = new ProcessBuilder("bash", "-c", "exec -a " + name + " sleep 30").start();
        String cmdline = "";
        // Polls up to 500 times at 10 ms, about five seconds, until the new name shows; it returns
        // even if the name never appears.
        for (int i = 0; i < 500 && !cmdline.startsWith(name); ++i) {
            Thread.sleep(10);
            cmdline = new String(Files.readAllBytes(Paths.get("/proc/" + process.pid() + "/cmdline")));
        }
        return process;
    }

    @Test
    public void listsOnlyInstalledLaunchableAppProcesses() throws Exception {
        TestApps.install("org.example.front", "Front");
        List<Process> processes = new ArrayList<>();
        try {
            // Only front is installed with a launcher activity; the :remote process is dropped for
            // its colon, and hidden is dropped because it has no launch intent.
            processes.add(named("org.example.front"));
            processes.add(named("org.example.front:remote"));
            processes.add(named("org.example.hidden"));

            List<String> names = new ArrayList<>();
            for (AndroidAppProcess process : AndroidProcesses.getRunningForegroundApps(app())) {
                names.add(process.name);
            }

            assertEquals(Collections.singletonList("org.example.front"), names);
        } finally {
            for (Process process : processes) {
                process.destroy();
            }
        }
    }
}
