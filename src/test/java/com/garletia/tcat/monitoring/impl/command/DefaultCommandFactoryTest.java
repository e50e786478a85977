/*
 * Checks which restart Command DefaultCommandFactory picks, and what the non-service restart
 * commands do. On Linux the tcat.service property selects LinuxServiceRestartCommand and its
 * absence LinuxNonTcatRestartCommand, while os.name SunOS with version 5.10 selects the Solaris
 * one. assertRestarts builds a fresh catalina.base with the init script source and a stub
 * catalina.sh, runs the command, and checks the installed script, its symlinks and the calls made
 * to catalina.sh, which must be stop then start.
 */
package com.garletia.tcat.monitoring.impl.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garletia.tcat.monitoring.api.SystemService;
import com.garletia.tcat.monitoring.impl.SystemServiceImpl;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class DefaultCommandFactoryTest {

    @Test
    public void linuxRestartUnpacksLinksAndRestartsThroughCatalinaSh() throws Exception {
        DefaultCommandFactory factory = factory();
        System.setProperty("tcat.service", "tcat6");
        assertTrue(factory.getRestartCommand() instanceof LinuxServiceRestartCommand);
        // Cleared straight away so the next call sees no service.
        System.clearProperty("tcat.service");
        Command command = factory.getRestartCommand();
        assertTrue(command instanceof LinuxNonTcatRestartCommand);
        assertRestarts(command, "tcat6-linux.sh", SystemService.TCAT_LINUX_INIT_SCRIPT_FILE);
    }

    @Test
    public void solarisRestartCustomizesItsInitScript() throws Exception {
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        System.setProperty("os.name", "SunOS");
        System.setProperty("os.version", "5.10");
        try {
            Command command = factory().getRestartCommand();
            assertTrue(command instanceof SolarisNonTcatRestartCommand);
            assertRestarts(command, "tcat6-solaris.sh", SystemService.TCAT_SOLARIS_INIT_SCRIPT_FILE);
        } finally {
            // Restored in finally so later tests see the real OS values even if an assertion
            // fails.
            System.setProperty("os.name", osName);
            System.setProperty("os.version", osVersion);
        }
    }

    /**
     * The factory and the service refer to each other, so both setters are needed.
     */
    private static DefaultCommandFactory factory() {
        SystemServiceImpl systemService = new SystemServiceImpl();
        DefaultCommandFactory factory = new DefaultCommandFactory();
        factory.setSystemService(systemService);
        systemService.setCommandFactory(factory);
        return factory;
    }

    private static void assertRestarts(Command command, String script, String initScriptFile) throws Exception {
        File base = new File(System.getProperty("catalina.base"));
        // Deletes the whole catalina.base so each run starts from an empty directory.
        FileUtils.deleteQuietly(base);
        File webInf = new File(base, "webapps/agent/WEB-INF");
        FileUtils.copyFileToDirectory(new File("src/main/webapp/WEB-INF/" + script), webInf);
        // a catalina.sh that records its command
        File calls = new File(base, "calls");
        File catalinaSh = new File(SystemService.TCAT_CATALINA_SH_SCRIPT_FILE);
        // The stub appends its first argument to calls, one line per call, which records the order
        // of calls.
        FileUtils.writeStringToFile(catalinaSh, "#!/bin/sh\necho \"$1\" >> '" + calls + "'\n", "UTF-8");
        catalinaSh.setExecutable(true);
        new File(base, "logs").mkdirs();
        new File(base, "conf").mkdirs();

        command.execute();
        File initScript = new File(initScriptFile);
        assertTrue(initScript.canExecute());
        // The installed script must contain the base path.
        assertTrue(FileUtils.readFileToString(initScript, "UTF-8").contains(base.getPath()));
        // conf/tcat6 and bin/tcat6 must both be symlinks to the installed init script.
        for (File link : new File[] { new File(base, "conf/tcat6"), new File(base, "bin/tcat6") }) {
            assertEquals(initScript.toPath(), Files.readSymbolicLink(link.toPath()));
        }
        // the restart is detached: wait for it
        for (int i = 0; i < 50 && !(calls.exists() && FileUtils.readLines(calls, "UTF-8").size() == 2); i++) {
            Thread.sleep(100);
        }
        assertEquals("[stop, start]", FileUtils.readLines(calls, "UTF-8").toString());
    }
}
