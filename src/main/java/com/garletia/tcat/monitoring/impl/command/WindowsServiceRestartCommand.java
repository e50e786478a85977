package com.garletia.tcat.monitoring.impl.command;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.commons.io.FileUtils;

/**
 * Restarts the JVM through the tcat6.bat script when it runs as the Windows service named by the tcat.service
 * property.
 * 
 */
public class WindowsServiceRestartCommand extends JvmRestartCommand {

    @Override
    protected String getCommandString() {
        String tcatService = System.getProperty("tcat.service");
        String restartBatchFile = new StringBuilder().append(System.getProperty("catalina.base"))
                .append(File.separator).append("bin").append(File.separator).append("tcat6").append(".bat").toString();
        // E.g. catalina.base C:\tc and service "tcat" give "C:\tc\bin\tcat6.bat" restart tcat,
        // with output sent to a fresh file rather than the shared day log.
        String restartString = "\"" + restartBatchFile + "\" restart " + tcatService + " ";
        restartString += ">\"" + getAgentShellRestartLogFile() + "\"";
        return restartString;
    }

    protected File getAgentShellRestartLogFile() {
        String catalinaBase = System.getProperty("catalina.base");
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // A random suffix gives each restart its own log. DecimalFormat pads to six digits, e.g.
        // 42 becomes "000042". Math.abs leaves Integer.MIN_VALUE negative, so that one value keeps
        // its minus sign.
        int randomInt = (new Random()).nextInt();
        DecimalFormat decimalFormat = new DecimalFormat("000000");
        String logFilePath = String.format("logs/%s.%s.%s.%s", SYSTEM_SERVICE_LOG_PREFIX, date,
                decimalFormat.format(Math.abs(randomInt)), SYSTEM_SERVICE_LOG_EXTENSION);
        File tcatAgentShellLog = new File(catalinaBase, logFilePath);
        return tcatAgentShellLog;
    }

    @Override
    public boolean isJvmRestartEnabled() {
        return true;
    }

    /**
     * Before running the restart command, it makes sure that the tcat6.bat file unpacked from the agent webapp to the
     * JVM installation directory has the catalina.base path customized in the file. Only then does it run the command
     * to restart the service.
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
                // because replaceAll reads them as escapes in the replacement, so D:\tc ends up in
                // the file as D:\tc.
                scriptContent = scriptContent.replaceAll("C:\\\\TcatServer6", catalinaBase.replaceAll("\\\\", "\\\\\\\\"));
                FileOutputStream fos = new FileOutputStream(destinationScriptFile);
                try {
                    fos.write(scriptContent.getBytes("ISO-8859-1"));
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
            super.execute();

        } catch (Exception e) {
            // Any failure, including unpack and write errors, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
