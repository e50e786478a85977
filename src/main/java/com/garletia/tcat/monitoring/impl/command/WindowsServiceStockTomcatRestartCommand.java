/*
 * Checks whether this JVM runs as a stock Tomcat Windows service by asking tasklist about its own
 * process. DefaultCommandFactory calls isStockTomcatWindowsService before returning this command.
 * getCommandString returns null.
 */
package com.garletia.tcat.monitoring.impl.command;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class WindowsServiceStockTomcatRestartCommand extends JvmRestartCommand {

    /**
     * Checks the tasklist to see if the task with the current PID has an image name like "tomcat5.exe",
     * "tomcat6.exe" or "tomcat7.exe".
     * 
     * @return true if the current JVM runs as a stock Tomcat Windows service.
     */
    public boolean isStockTomcatWindowsService() {
        // /nh drops the column header and /fi keeps only the row whose PID equals this JVM's; if
        // getCurrentPID finds no PID, the filter reads "pid eq null".
        String command = "tasklist /nh /fi ^\"pid eq " + JvmRestartCommand.getCurrentPID() + "^\"";

        String[] cmdArray = new String[] { "cmd.exe", "/c", "\"" + command + "\"" };

        Runtime runtime = Runtime.getRuntime();

        Process process = null;
        try {
            process = runtime.exec(cmdArray);

            InputStream is = process.getInputStream();
            InputStream es = process.getErrorStream();

            int iLen = 0;
            int eLen = 0;
            byte[] iBuf = new byte[1000];
            byte[] eBuf = new byte[1000];

            String output = "";
            // Because || short-circuits, stderr is read only once stdout reaches end of stream;
            // from then on iLen stays -1, so only error bytes are appended.
            while ((iLen = is.read(iBuf)) >= 0 || (eLen = es.read(eBuf)) >= 0) {
                if (iLen > 0) {
                    output += new String(iBuf, 0, iLen);
                }

                if (eLen > 0) {
                    output += new String(eBuf, 0, eLen);
                }
            }

            // Newlines become spaces because . in the pattern does not match line breaks; for
            // example "tomcat6.exe 1234 Services" then matches.
            output = output.replaceAll("\\n|\\r", " "); // Get rid of newlines
            if (output.matches(".*tomcat[567]+\\.exe.*")) {
                return true;
            } else {
                System.out.println("DIDNT MATCH: " + output);
            }

        } catch (EOFException e) {
            logger.error(e);
        } catch (IOException e) {
            logger.error(e);
        } finally {
            // The process is cleaned up on every path, including the early return of true.
            if (process != null) {
                IOUtils.closeQuietly(process.getInputStream());
                IOUtils.closeQuietly(process.getErrorStream());
                IOUtils.closeQuietly(process.getOutputStream());
                process.destroy();
            }
        }

        // Non-matching output and read errors both end here, so the factory falls back to
        // WindowsShellRestartCommand.
        return false;
    }

    @Override
    public boolean isJvmRestartEnabled() {
        return false;
    }

    @Override
    protected String getCommandString() throws IOException, SecurityException {
        return null;
    }

}
