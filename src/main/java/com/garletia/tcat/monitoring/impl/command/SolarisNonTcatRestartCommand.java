package com.garletia.tcat.monitoring.impl.command;

import com.garletia.tcat.monitoring.api.SystemService;

import java.io.File;
import java.io.IOException;

/**
 * Restart for a Solaris JVM not run as a Tcat service. It installs and links the init script on
 * first use, then runs it with "restartlegacy".
 */
public class SolarisNonTcatRestartCommand extends JvmRestartCommand {

    @Override
    protected String getCommandString() throws IOException, SecurityException {
        return "\"" + SystemService.TCAT_RESTART_FILES_DIRECTORY + File.separator + "tcat6" + "\" restartlegacy";
    }

    @Override
    public boolean isJvmRestartEnabled() {
        return true;
    }

    @Override
    public void execute() throws Exception {

        // First, make sure the init script is in the expected location and that it has the appropriate catalina.base
        // property customizations.
        boolean unpacked = unpackFileFromAgentWebInf("tcat6-solaris.sh", SystemService.TCAT_SOLARIS_INIT_SCRIPT_FILE);
        File tomcatTreeSolarisInitScript = new File(SystemService.TCAT_SOLARIS_INIT_SCRIPT_FILE);
        // The init script is customized once, right after it is unpacked.
        if (unpacked && tomcatTreeSolarisInitScript.canWrite()
                && new File(SystemService.TCAT_RESTART_FILES_DIRECTORY).canWrite()) {
            // The && keeps cp from running when sed fails, so the script is only replaced by a
            // complete copy.
            String initScriptAbsoluteFilename = tomcatTreeSolarisInitScript.getAbsolutePath();
            // Solaris' sed edits no file in place: it writes the .bak, and cp copies that over the script, keeping its mode
            systemService.execute("/bin/sed -e 's/\\/opt\\/TcatServer6/"
                    + System.getProperty("catalina.base").replaceAll("/", "\\\\/") + "/g' \"" + initScriptAbsoluteFilename
                    + "\" > \"" + initScriptAbsoluteFilename + ".bak\" && /bin/cp \"" + initScriptAbsoluteFilename
                    + ".bak\" \"" + initScriptAbsoluteFilename + "\"");
            (new File(initScriptAbsoluteFilename + ".bak")).delete();
        }

        // Second, if the tcat6 file doesn't exist in the restart files directory, then create the symlink to the
        // init script
        File tomcatTreeInitScript = new File(SystemService.TCAT_RESTART_FILES_DIRECTORY + File.separator + "tcat6");
        // getCommandString() runs the script through this link, so it must exist before
        // super.execute().
        if (!tomcatTreeInitScript.exists()) {
            systemService.execute("/bin/ln -s \"" + SystemService.TCAT_SOLARIS_INIT_SCRIPT_FILE + "\" \""
                    + tomcatTreeInitScript.getAbsolutePath() + "\"");
        }

        // Third, create the symlink tcat6 in the bin directory if possible
        File tomcatBinDir = new File(System.getProperty("catalina.base") + File.separator + "bin");
        tomcatTreeInitScript = new File(tomcatBinDir, "tcat6");
        // The bin link is optional: it is skipped without error when bin is missing or not
        // writable.
        if (!tomcatTreeInitScript.exists() && tomcatBinDir.exists() && tomcatBinDir.canWrite()) {
            systemService.execute("/bin/ln -s \"" + SystemService.TCAT_SOLARIS_INIT_SCRIPT_FILE + "\" \""
                    + tomcatTreeInitScript.getAbsolutePath() + "\"");
        }

        // Unpack the catalina.sh script file if it is not there yet
        unpackFileFromAgentWebInf("catalina.sh", SystemService.TCAT_CATALINA_SH_SCRIPT_FILE);
        // The init script, links and catalina.sh are in place by now. Each step above is skipped
        // when its target already exists.
        super.execute();
    }

}
