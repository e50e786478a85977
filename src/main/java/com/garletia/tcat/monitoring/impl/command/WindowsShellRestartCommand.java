package com.garletia.tcat.monitoring.impl.command;

import com.garletia.tcat.monitoring.api.SystemService;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Restarts the JVM through the tcat6.bat script when it runs neither as a Tcat nor as a stock Tomcat Windows service.
 * 
 */
public class WindowsShellRestartCommand extends JvmRestartCommand {

    /**
     * Passes the current PID to the restart script unless a pid.txt file exists in the restart files directory.
     */
    @Override
    protected String getCommandString() {
        String restartBatchFile = new StringBuilder().append(System.getProperty("catalina.base"))
                .append(File.separator).append("bin").append(File.separator).append("tcat6").append(".bat").toString();
        // Example: "C:\tc\bin\tcat6.bat" restart 1234
        // >"C:\tc\logs\tcat-agent-exec-output.<yyyy-MM-dd>.1234.log". When pid.txt exists, no PID
        // argument is passed.
        String restartString;
        File pidFile = new File(SystemService.TCAT_RESTART_FILES_DIRECTORY, "pid.txt");
        if (!pidFile.exists()) {
            restartString = "\"" + restartBatchFile + "\" restart " + JvmRestartCommand.getCurrentPID() + " ";
        } else
            restartString = "\"" + restartBatchFile + "\" restart ";
        restartString += ">\"" + getAgentShellRestartLogFile() + "\"";
        return restartString;
    }

    /**
     * @return java.io.File to send the restart script output to, named after the current PID.
     */
    protected File getAgentShellRestartLogFile() {
        String catalinaBase = System.getProperty("catalina.base");
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The PID in the name separates the logs of restarts made on the same day. A null PID
        // appears as "null" in the name.
        String logFilePath = String.format("logs/%s.%s.%s.%s", SYSTEM_SERVICE_LOG_PREFIX, date,
                JvmRestartCommand.getCurrentPID(), SYSTEM_SERVICE_LOG_EXTENSION);
        File tcatAgentShellLog = new File(catalinaBase, logFilePath);
        return tcatAgentShellLog;
    }

    @Override
    public boolean isJvmRestartEnabled() {
        return true;
    }

    /**
     * Before running the restart command, it makes sure that the tcat6.bat file unpacked from the agent webapp to the
     * JVM installation directory has the catalina.base path customized in the file. It then schedules the JVM to exit
     * and runs the restart command.
     */
    @Override
    public void execute() throws Exception {
        try {
            // Unpack tcat6.bat from the agent webapp to the $CATALINA_BASE/bin directory
            String catalinaBase = System.getProperty("catalina.base");
            String destinationScript = catalinaBase + File.separator + "bin" + File.separator + "tcat6.bat";
            boolean unpacked = unpackFileFromAgentWebInf("tcat6.bat", destinationScript);
            if (unpacked) {
                File destinationScriptFile = new File(destinationScript);
                String scriptContent = FileUtils.readFileToString(destinationScriptFile);
                // Each literal C:\TcatServer6 becomes catalina.base. Backslashes are doubled
                // because replaceAll reads them as escapes in the replacement.
                scriptContent = scriptContent.replaceAll("C:\\\\TcatServer6", catalinaBase.replaceAll("\\\\", "\\\\\\\\"));
                FileOutputStream fos = new FileOutputStream(destinationScriptFile);
                try {
                    fos.write(scriptContent.getBytes("ISO-8859-1"));
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
            // exit the JVM after 3 seconds
            Thread stopThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignored) {
                    }
                    System.exit(0);
                }
            });
            // As a daemon thread it cannot keep the JVM alive on its own. System.exit(0) still
            // runs shutdown hooks.
            stopThread.setDaemon(true);
            stopThread.start();

            super.execute();

        } catch (Exception e) {
            // Any failure, including unpack and write errors, is rethrown unchecked, but the exit
            // timer may already be running.
            throw new RuntimeException(e);
        }
    }
}
