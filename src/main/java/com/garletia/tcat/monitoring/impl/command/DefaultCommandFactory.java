package com.garletia.tcat.monitoring.impl.command;

import com.garletia.tcat.monitoring.api.SystemService;

/**
 * Chooses the restart command from os.name, os.version and the tcat.service and tcat.restartUnlock
 * properties. The SystemService must be set first, because the commands given it call it while
 * preparing scripts.
 */
public class DefaultCommandFactory implements CommandFactory {
    private SystemService systemService;

    public Command getRestartCommand() {
        // handle the OS-specific logic to execute a restart
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String tcatJvm = System.getProperty("tcat.service");
        String restartUnlock = System.getProperty("tcat.restartUnlock");
        // AIX takes the Linux path only when tcat.restartUnlock is exactly "true". Otherwise it
        // reaches the unsupported-OS exception.
        if (osName.equals("Linux") || (osName.equals("AIX") && restartUnlock != null && restartUnlock.equals("true"))) {
            // Without tcat.service this JVM is not a Tcat service, so the legacy path is used: it
            // unpacks and links the init script itself.
            if (tcatJvm == null) {
                BaseCommand command = new LinuxNonTcatRestartCommand();
                command.setSystemService(systemService);
                return command;
            } else {
                return new LinuxServiceRestartCommand();
            }
        } else if (osName.startsWith("Windows")) {
            if (tcatJvm != null) {
                BaseCommand command = new WindowsServiceRestartCommand();
                command.setSystemService(systemService);
                return command;
            } else {
                // If this is the stock tomcatX.exe windows service, then issue a restart command to it
                WindowsServiceStockTomcatRestartCommand command = new WindowsServiceStockTomcatRestartCommand();
                // The probe starts a tasklist process, so each restart request made here spawns
                // one.
                if (command.isStockTomcatWindowsService()) {
                    command.setSystemService(systemService);
                    return command;
                }
                // If this is running under a service other than the stock tomcat ones
                WindowsShellRestartCommand windowsShellCommand = new WindowsShellRestartCommand();
                return windowsShellCommand;
            }
        } else if (osName.startsWith("Mac OS")) {
            throw new UnsupportedOperationException("Sorry.  Server JVM restarts are not yet supported on Mac OS.");
        } else if (osName.equals("SunOS") && (osVersion.equals("5.10") || osVersion.equals("5.11"))) {
            if (tcatJvm == null) {
                BaseCommand command = new SolarisNonTcatRestartCommand();
                command.setSystemService(systemService);
                return command;
            } else {
                return new SolarisServiceRestartCommand();
            }
        } else {
            throw new UnsupportedOperationException("OS is not supported: " + osName);
        }
    }

    /**
     * Get a Command to directly execute the given command.
     * 
     * @param commandString
     *            the shell command to execute.
     * @return the Command to execute the shell command string.
     */
    public Command getDirectCommand(String commandString) {
        return new DirectCommand(commandString);
    }

    public SystemService getSystemService() {
        return systemService;
    }

    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }
}
