package com.garletia.tcat.monitoring.impl.command;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Base for restart commands. Adds unpacking of scripts shipped in the agent webapp's WEB-INF.
 */
public abstract class JvmRestartCommand extends BaseCommand {

    abstract public boolean isJvmRestartEnabled();

    /**
     * Unpacks a specific file from a path within the agent WEB-INF folder to a specific destination path.
     * 
     * @param srcFilePath
     *            the relative path within the catalina.base/webapps/agent/WEB-INF folder to the file to be unpacked
     * @param destAbsoluteFilePath
     *            the absolute path where the file resource specified is to be unpacked
     * @return true only if the unpack operation was performed.
     * @throws IOException
     *             one or more of the operations to unpack the file resource failed.
     * @throws SecurityException
     */
    protected boolean unpackFileFromAgentWebInf(String srcFilePath, String destAbsoluteFilePath) throws IOException,
                                                                                                 SecurityException {
        boolean performedUnpack = false;
        String agentWebInf = System.getProperty("catalina.base") + File.separator + "webapps" + File.separator
                + "agent" + File.separator + "WEB-INF";
        File destFile = new File(destAbsoluteFilePath);
        // An existing destination is never overwritten, so edits made after the first unpack
        // survive. A false return tells callers to skip their one-time customization.
        if (!destFile.exists()) {
            // The parent directory must be writable. A path with no parent is refused as well.
            if (destFile.getParent() == null || !new File(destFile.getParent()).canWrite()) {
                throw new IOException("The file " + srcFilePath + " cannot be unpacked because the path "
                        + destAbsoluteFilePath + " is not writable by the JVM user "
                        + System.getProperty("user.name") + ".");
            }

            // A failed copy throws, so callers only ever see true after a successful copy.
            performedUnpack = true;
            File srcFile = new File(agentWebInf + File.separator + srcFilePath);
            FileUtils.copyFile(srcFile, destFile);

            // If we are unpacking a script file, then make it executable
            String osName = System.getProperty("os.name");
            if (destAbsoluteFilePath.endsWith(".bat") || destAbsoluteFilePath.endsWith(".cmd")
                    || destAbsoluteFilePath.endsWith(".sh")) {
                // Java 6 and later use setExecutable, which marks the file executable for its
                // owner only. Older JVMs on Unix fall back to chmod 750, and a failure there is
                // only logged.
                if (SystemUtils.isJavaVersionAtLeast(1.6F)) {
                    boolean ok = destFile.setExecutable(true);
                    if (!ok) {
                        throw new SecurityException("Failed to set executable flag on " + destAbsoluteFilePath);
                    }
                } else if (!osName.startsWith("Windows")) {
                    try {
                        systemService.execute("/bin/chmod 750 " + destFile);
                    } catch (Exception e) {
                        logger.warn(String.format("Failed to set executable flag on %s", destAbsoluteFilePath));
                    }
                }
            }
        }
        return performedUnpack;
    }
}
