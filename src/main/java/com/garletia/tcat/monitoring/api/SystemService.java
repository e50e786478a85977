/*
 * Declares the agent's system services: system and Tomcat information, JVM restart, command
 * execution, environment variables, garbage collection and system properties, with constants that
 * build the restart-file paths from the catalina.base system property.
 */
package com.garletia.tcat.monitoring.api;

import com.garletia.common.agent.system.SystemInformation;

import java.io.File;
import java.util.Map;

/**
 * System, environment and JVM restart services of the agent.
 */
public interface SystemService
{
    /**
     * Platform line separator, read once from the system property when the interface is
     * initialised.
     */
    String LINE_SEPARATOR = System.getProperty("line.separator");

    /** Where the restart scripts and the saved environment live: the conf folder of catalina.base. */
    String TCAT_RESTART_FILES_DIRECTORY = System.getProperty("catalina.base") + File.separator + "conf";

    /**
     * Built from catalina.base when the interface is initialised; if that property is unset,
     * string concatenation puts the text "null" at the start of each such path.
     */
    String TCAT_ENVIRONMENT_FILE = TCAT_RESTART_FILES_DIRECTORY + File.separator + "tcat-env.conf";

    String TCAT_LINUX_INIT_SCRIPT_FILE = TCAT_RESTART_FILES_DIRECTORY + File.separator + "tcat6-linux.sh";

    String TCAT_SOLARIS_INIT_SCRIPT_FILE = TCAT_RESTART_FILES_DIRECTORY + File.separator + "tcat6-solaris.sh";

    /**
     * Unlike the other restart files, catalina.sh is taken from the bin folder of catalina.base,
     * not from conf.
     */
    String TCAT_CATALINA_SH_SCRIPT_FILE = System.getProperty("catalina.base") + File.separator + "bin"
            + File.separator + "catalina.sh";

    SystemInformation getSysInfo() throws Exception;

    TomcatInformation getTomcatInfo();

    boolean isJvmRestartEnabled() throws Exception;

    void restartJvm(String restartCommand) throws Exception;

    void execute(String command) throws Exception;

    Map<String, String> getEnvironmentVariables() throws Exception;

    void saveEnvironmentVariables(Map<String, String> environmentVariables, File environmentFile) throws Exception;

    void forceGC();

    String getSystemProperty(String key);

    String setSystemProperty(String key, String value);
}
