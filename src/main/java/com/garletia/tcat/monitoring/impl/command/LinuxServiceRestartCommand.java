/*
 * Restarts the JVM by running a named service script from the restart files directory with the
 * restart argument, through BaseCommand.execute.
 */
package com.garletia.tcat.monitoring.impl.command;

import com.garletia.tcat.monitoring.impl.SystemServiceImpl;

import java.io.File;

public class LinuxServiceRestartCommand extends JvmRestartCommand {

    @Override
    protected String getCommandString() {
        String serviceName = System.getProperty("tcat.service");
        // An unset or empty tcat.service falls back to tcat6; a set name such as myjvm gives
        // "<dir>/myjvm" restart.
        if (serviceName == null || serviceName.length() < 1) {
            serviceName = "tcat6";
        }
        return "\"" + SystemServiceImpl.TCAT_RESTART_FILES_DIRECTORY + File.separator + serviceName + "\" restart";
    }

    @Override
    public boolean isJvmRestartEnabled() {
        return true;
    }
}
