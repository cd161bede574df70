/*
 * Points the middleware home at a temporary folder and checks the start-up job listener twice:
 * first with no jobs.xml, where nothing runs, then with a jobs.xml that lists a recording job and
 * a class that does not exist. The listener creates the job classes itself by name, so
 * RecordingJob writes what happens into the static RUNS list. The list and the middleware home are
 * reset after each test.
 */
package com.solvavo.middleware.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solvavo.middleware.utilities.ConfigPathUtil;

/** Start-up jobs: the job classes of middleware-bootconfig/jobs.xml run once at start and are destroyed at stop. */
public class JobServletContextListenerTest {

    /**
     * This is static because the listener, not the test, creates the job instance, so the test
     * cannot reach that object; restore() clears it.
     */
    static final List<String> RUNS = new ArrayList<>();

    /** A job as a custom jar would bring it. */
    public static class RecordingJob implements KonyJob {
        private String home;

        public void init(String param) {
            // The test expects this parameter to be the middleware home path, because the
            // assertion below compares "execute " plus the temporary root.
            home = param;
        }

        public void execute() {
            RUNS.add("execute " + home);
        }

        public void destroy() {
            RUNS.add("destroy");
        }
    }

    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    /**
     * This is read when the test instance is built, before the test changes the home, so restore()
     * can put the previous value back.
     */
    private final String homeBefore = ConfigPathUtil.getMiddlewareHome();

    @After
    public void restore() {
        ConfigPathUtil.setMiddlewareHome(homeBefore);
        RUNS.clear();
    }

    @Test
    public void runsTheListedJobsAndNoneWithoutJobsXml() throws Exception {
        ConfigPathUtil.setMiddlewareHome(home.getRoot().getAbsolutePath());
        File bootConfig = home.newFolder("middleware", "middleware-bootconfig");
        JobServletContextListener withoutFile = new JobServletContextListener();
        // A null event is passed; the listener must not need it. With no jobs.xml in the folder,
        // neither start nor stop records anything.
        withoutFile.contextInitialized(null);
        withoutFile.contextDestroyed(null);
        assertEquals(0, RUNS.size());

        // The second class name is not on the class path; the exact RUNS string below shows it is
        // skipped and does not stop RecordingJob from running.
        Files.write(new File(bootConfig, "jobs.xml").toPath(), ("<jobs><job className=\"" + RecordingJob.class.getName()
                + "\"/><job className=\"com.acme.NoSuchJob\"/></jobs>").getBytes(StandardCharsets.UTF_8));
        JobServletContextListener listener = new JobServletContextListener();
        listener.contextInitialized(null);
        assertEquals("[execute " + home.getRoot().getAbsolutePath() + "]", RUNS.toString());
        listener.contextDestroyed(null);
        // Index 1 because "destroy" must follow the single "execute" entry.
        assertEquals("destroy", RUNS.get(1));
    }
}
