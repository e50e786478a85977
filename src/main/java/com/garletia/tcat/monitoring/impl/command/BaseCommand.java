package com.garletia.tcat.monitoring.impl.command;

import com.garletia.tcat.monitoring.api.SystemService;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for commands run through the platform shell. Subclasses supply the command string, and each
 * run is logged to a per-day file under catalina.base/logs.
 */
public abstract class BaseCommand implements Command {
    public static final String SYSTEM_SERVICE_LOG_PREFIX = "tcat-agent-exec-output";
    public static final String SYSTEM_SERVICE_LOG_EXTENSION = "log";
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /** Commons Logger */
    protected final Log logger = LogFactory.getLog(getClass());
    protected SystemService systemService;

    /**
     * Gets the String that you will run as a command.
     * 
     * @return the String containing the command to run.
     * @throws IOException
     *             if there are issues creating the command String, such as unable to write to specific locations.
     * @throws SecurityException
     */
    protected abstract String getCommandString() throws IOException, SecurityException;

    /**
     * Runs the command string through the platform shell and appends its output to the agent shell log file.
     * 
     * @throws Exception
     */
    public void execute() throws Exception {
        String command = getCommandString();
        String osName = System.getProperty("os.name");

        // The same file receives the header line below and, on non-Windows, the command's own
        // output.
        File tcatAgentShellLog = getAgentShellLogFile();
        String[] cmdArray;
        if (osName.startsWith("Windows")) {
            // If executing a batch/cmd file, the path needs to be quoted since it likely contains spaces
            cmdArray = new String[] { "cmd.exe", "/c", "\"" + command + "\"" };
        } else {
            // The shell appends the command's stdout and stderr straight to the day's log, so the
            // pipe read below normally reaches end of stream with no data. On Windows the output
            // comes back through the pipe and the loop writes it.
            cmdArray = new String[] { "/bin/sh", "-c", command + ">>\"" + tcatAgentShellLog.getCanonicalPath()
                    + "\" 2>&1" };
        }

        // Append mode lets every command run on the same day share one file.
        FileOutputStream fos = new FileOutputStream(tcatAgentShellLog, true);
        try {
            String logLine = String.format("Running command as user '%s': %s%s", System.getProperty("user.name"), command,
                    LINE_SEPARATOR);
            // 12-hour clock with an AM/PM marker and a trailing space to separate the time from
            // the log line.
            SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa ");
            fos.write((df.format(new Date()) + logLine).getBytes());

            // stderr shares stdout's pipe, so a child that fills one while the other stays open can't block
            Process process = new ProcessBuilder(cmdArray).redirectErrorStream(true).start();

            InputStream is = process.getInputStream();
            InputStream es = process.getErrorStream();

            int iLen = 0;
            int eLen = 0;
            byte[] iBuf = new byte[1000];
            byte[] eBuf = new byte[1000];

            try {
                // With stderr merged, the error stream is at end from the start. The loop
                // therefore ends on the first end of stream from stdout, and eBuf is never
                // written.
                while ((iLen = is.read(iBuf)) >= 0 || (eLen = es.read(eBuf)) >= 0) {
                    if (iLen > 0) {
                        fos.write(iBuf, 0, iLen);
                    }

                    if (eLen > 0) {
                        fos.write(eBuf, 0, eLen);
                    }
                }
            } catch (EOFException e) {
                // Read failures are only logged, so execute() still returns normally.
                logger.error(e);
            } catch (IOException e) {
                logger.error(e);
            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(es);
                // This method never waits for the child to exit.
                IOUtils.closeQuietly(process.getOutputStream());
            }
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Gives catalina.base/logs/tcat-agent-exec-output.<yyyy-MM-dd>.log, so a new file starts each
     * calendar day.
     */
    protected File getAgentShellLogFile() {
        String catalinaBase = System.getProperty("catalina.base");
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String logFilePath = String.format("logs/%s.%s.%s", SYSTEM_SERVICE_LOG_PREFIX, date,
                SYSTEM_SERVICE_LOG_EXTENSION);
        File tcatAgentShellLog = new File(catalinaBase, logFilePath);
        return tcatAgentShellLog;
    }

    /**
     * Relies on the runtime name having the form "pid@host", e.g. "12345@myhost" gives "12345".
     * Returns null when the name does not match.
     */
    public static String getCurrentPID() {
        String pid = null;
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        String processName = runtime.getName();
        Pattern pattern = Pattern.compile("^([0-9]+)@.+$");
        Matcher matcher = pattern.matcher(processName);
        if (matcher.matches()) {
            pid = matcher.group(1);
        }
        return pid;
    }

    public SystemService getSystemService() {
        return systemService;
    }

    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }

}
