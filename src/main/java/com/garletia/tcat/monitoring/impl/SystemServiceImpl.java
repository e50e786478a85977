/*
 * Reports on the running Tomcat server and its JVM, runs restart and direct commands, and prepares
 * an environment for starting Tomcat again. getSysInfo and getTomcatInfo read paths, server info,
 * system properties, runtime information and connectors through the container wrapper from
 * AbstractContainerService. getEnvironmentVariables copies the process environment and fills in
 * JAVA_OPTS, a Java home, TOMCAT_USER, CATALINA_HOME and CATALINA_BASE; saveEnvironmentVariables
 * writes such a map to a file as quoted or "set" lines, and on Windows adds PROCRUN_* lines.
 * Commands come from the injected CommandFactory, and keys in the two filter lists have their
 * values replaced by filteredPropertyValue before being returned.
 */
package com.garletia.tcat.monitoring.impl;

import com.garletia.common.agent.memory.JvmMemoryInfoAccessorBean;
import com.garletia.common.agent.memory.RuntimeInfoAccessorBean;
import com.garletia.common.agent.system.RuntimeInformation;
import com.garletia.common.agent.system.SystemInformation;
import com.garletia.tcat.ConnectorInfo;
import com.garletia.tcat.monitoring.api.SystemService;
import com.garletia.tcat.monitoring.api.TomcatInformation;
import com.garletia.tcat.monitoring.impl.command.Command;
import com.garletia.tcat.monitoring.impl.command.CommandFactory;
import com.garletia.tcat.monitoring.impl.command.DirectCommand;
import com.garletia.tcat.monitoring.impl.command.JvmRestartCommand;
import com.garletia.tcat.monitoring.tomcat.TomcatContainer;
import com.garletia.tcat.monitoring.tomcat.beans.ContainerWrapperBean;
import com.garletia.tcat.osutil.ReferenceProcessor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.util.ServerInfo;

public class SystemServiceImpl extends AbstractContainerService implements SystemService {
    /**
     * Written in place of the value of any key named in a filter list; only keys already present
     * are replaced, so filtering never adds a key.
     */
    private String filteredPropertyValue = "[HIDDEN]";
    /**
     * Keys masked by getSysInfo; a null list makes getSysInfo throw a NullPointerException when it
     * loops over it.
     */
    private List<String> filteredSystemProperties = new ArrayList<String>();
    /**
     * Keys masked as the last step of getEnvironmentVariables.
     */
    private List<String> filteredEnvironmentVariables = new ArrayList<String>();

    /**
     * Supplies the RuntimeInformation returned inside getSysInfo, so it must be set before that
     * call.
     */
    private RuntimeInfoAccessorBean runtimeInfoAccessor;
    private JvmMemoryInfoAccessorBean jvmMemoryInfoAccessorBean;

    /**
     * Source of the commands used by isJvmRestartEnabled, restartJvm and execute; it must be
     * injected before any of them runs.
     */
    private CommandFactory commandFactory;

    @Override
    public SystemInformation getSysInfo() throws Exception {
        SystemInformation systemInformation = new SystemInformation(true);
        TomcatContainer tomcat = getContainerWrapper().getTomcatContainer();
        systemInformation.setAppBase(tomcat.getAppBase());
        systemInformation.setConfigBase(tomcat.getConfigBase());
        systemInformation.setServerInfo(ServerInfo.getServerInfo());
        // Masking works on this copy, so the JVM's own System properties are never changed by it.
        Map sysProps = new HashMap();
        sysProps.putAll(System.getProperties());
        // With the list ["a", "b"] and only "a" set, "a" maps to "[HIDDEN]" and "b" stays absent.
        for (String filterOutKey : filteredSystemProperties) {
            if (sysProps.containsKey(filterOutKey)) {
                sysProps.put(filterOutKey, filteredPropertyValue);
            }
        }
        systemInformation.setSystemProperties(sysProps);
        RuntimeInformation runtimeInfo = runtimeInfoAccessor.getRuntimeInformation();
        systemInformation.setRuntimeInformation(runtimeInfo);
        return systemInformation;
    }

    /**
     * The server is cast to StandardServer to read its info string, so a Server of any other class
     * raises ClassCastException here.
     */
    @Override
    public TomcatInformation getTomcatInfo() {
        ContainerWrapperBean cwb = getContainerWrapper();
        TomcatContainer tc = cwb.getTomcatContainer();
        StandardServer server = (StandardServer) tc.getServer();

        TomcatInformation info = new TomcatInformation();
        info.setServerType(server.getServerInfo());
        info.setConnectors(getConnectors(server));
        return info;
    }

    /**
     * Flattens the connectors of every service into one list, in service order and then connector
     * order; a server with no services or connectors gives an empty list.
     */
    protected List<ConnectorInfo> getConnectors(Server server) {
        Service[] services = server.findServices();
        List<ConnectorInfo> infos = new ArrayList<ConnectorInfo>();

        for (Service s : services) {
            for (Connector c : s.findConnectors()) {
                ConnectorInfo ci = new ConnectorInfo();
                ci.setPort(c.getPort());
                ci.setProtocol(c.getProtocol());
                ci.setScheme(c.getScheme());
                infos.add(ci);
            }
        }
        return infos;
    }

    public List<String> getFilteredSystemProperties() {
        return filteredSystemProperties;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it take effect in the
     * next getSysInfo call.
     */
    public void setFilteredSystemProperties(List<String> filteredSystemProperties) {
        this.filteredSystemProperties = filteredSystemProperties;
    }

    public List<String> getFilteredEnvironmentVariables() {
        return filteredEnvironmentVariables;
    }

    public void setFilteredEnvironmentVariables(List<String> filteredEnvironmentVariables) {
        this.filteredEnvironmentVariables = filteredEnvironmentVariables;
    }

    public RuntimeInfoAccessorBean getRuntimeInfoAccessor() {
        return runtimeInfoAccessor;
    }

    public void setRuntimeInfoAccessor(RuntimeInfoAccessorBean runtimeInfoAccessor) {
        this.runtimeInfoAccessor = runtimeInfoAccessor;
    }

    public void setJvmMemoryInfoAccessorBean(JvmMemoryInfoAccessorBean jvmMemoryInfoAccessorBean) {
        this.jvmMemoryInfoAccessorBean = jvmMemoryInfoAccessorBean;
    }

    public JvmMemoryInfoAccessorBean getJvmMemoryInfoAccessorBean() {
        return jvmMemoryInfoAccessorBean;
    }

    public CommandFactory getCommandFactory() {
        return commandFactory;
    }

    public void setCommandFactory(CommandFactory commandFactory) {
        this.commandFactory = commandFactory;
    }

    /**
     * True for a DirectCommand, or for a JvmRestartCommand that reports restart as enabled; any
     * other command type gives false. An UnsupportedOperationException from the factory or the
     * command also gives false, while other exceptions propagate.
     */
    public boolean isJvmRestartEnabled() throws Exception {
        boolean restartEnabled = false;
        try {
            Command restartCommand = getCommandFactory().getRestartCommand();
            if (restartCommand instanceof JvmRestartCommand) {
                JvmRestartCommand command = (JvmRestartCommand) restartCommand;
                restartEnabled = command.isJvmRestartEnabled();
            } else if (restartCommand instanceof DirectCommand) {
                restartEnabled = true;
            }
        } catch (UnsupportedOperationException uoe) {
            // this method shall never throw the exception
        }
        return restartEnabled;
    }

    /**
     * A null argument runs the factory's configured restart command; any other string is run as a
     * direct command. Failures from execute propagate to the caller.
     */
    public void restartJvm(String restartCommand) throws Exception {
        Command command;
        if (restartCommand == null) {
            command = getCommandFactory().getRestartCommand();
        } else {
            command = getCommandFactory().getDirectCommand(restartCommand);
        }

        command.execute();
    }

    public void execute(String command) throws Exception {
        getCommandFactory().getDirectCommand(command).execute();
    }

    public Map<String, String> getEnvironmentVariables() throws Exception {
        Map<String, String> envNotSerializable = System.getenv();
        // System.getenv returns an unmodifiable map, so the puts below need this HashMap copy.
        Map<String, String> env = new HashMap<String, String>(envNotSerializable);

        boolean isWindows = false;
        // The Windows test is a prefix match on os.name, which is expected to be set; it picks the
        // quoting and the service name below.
        String osName = System.getProperty("os.name");
        if (osName.startsWith("Windows")) {
            isWindows = true;
        }

        // A missing JAVA_OPTS is treated as empty, so the appends below start a fresh string.
        String javaOpts = env.get("JAVA_OPTS");
        if (javaOpts == null) {
            javaOpts = "";
        }

        //Filter out the tcat log manager - we shouldn't set this back as it will be blatted anyway
        javaOpts = javaOpts.replaceAll("\\s+-Djava.util.logging.manager=[a-zA-Z0-9.-]*", "");

        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        // The running JVM's own input arguments are merged into JAVA_OPTS so that a new start gets
        // the same flags.
        List<String> jvmArgs = runtimeMxBean.getInputArguments();

        final String dashDTcatDotServiceEquals = "-Dtcat.service=";
        final String dashDTcatDotObscureDot = "-Dtcat.obscure.";
        final String dashDTcatDotDataEquals = "-Dtcat.data=";
        for (String jvmArg : jvmArgs) {
            // Entries not starting with "-" are skipped.
            if (!jvmArg.startsWith("-")) {
                continue;
            }

            if (jvmArg.startsWith("-Djava.util.logging.manager=")
                    || jvmArg.startsWith("-Djava.util.logging.config.file=")
                    || jvmArg.startsWith("-Dcatalina.base=")
                    || jvmArg.startsWith("-Dcatalina.home=")
                    || jvmArg.startsWith("-Djava.io.tmpdir=")
                    || jvmArg.startsWith(dashDTcatDotObscureDot)
                    || jvmArg.startsWith(dashDTcatDotServiceEquals)
                    || jvmArg.startsWith(dashDTcatDotDataEquals)) {
                //These are set by catalina.sh...
                //...however, windows does not, so if we reach here we will be
                //performing the correct changes anyway to get tcat node working
                //leaving here for clarity
                continue;
            }

            //Check if the arg is already in java opts
            if (javaOpts.contains(jvmArg)) {
                continue;
            }

            // Reached only when the exact text is absent: a JVM started with -Xmx1g and JAVA_OPTS
            // holding -Xmx512m ends with both, the JVM's option last.
            if (javaOpts.length() > 0) {
                javaOpts += " ";
            }
            javaOpts += jvmArg;
        }

        // The check is a substring test, so "-Dcom.sun.management.jmxremote.port=9000" already
        // counts as present and nothing is appended.
        if (javaOpts.indexOf("-Dcom.sun.management.jmxremote") == -1) {
            if (javaOpts.length() > 0) {
                javaOpts += " ";
            }
            javaOpts += "-Dcom.sun.management.jmxremote";
        }

        if (javaOpts.indexOf("-XX:+HeapDumpOnOutOfMemoryError") == -1) {
            if (javaOpts.length() > 0) {
                javaOpts += " ";
            }
            javaOpts += "-XX:+HeapDumpOnOutOfMemoryError";
        }

        // Only the prefix is checked, so an existing value, even "false", is kept.
        if (javaOpts.indexOf("-Djava.awt.headless=") == -1) {
            if (javaOpts.length() > 0) {
                javaOpts += " ";
            }
            javaOpts += "-Djava.awt.headless=true";
        }

        // On Windows the value comes from the tcat.service property with "TcatServer" as default;
        // elsewhere it is "tcat6", giving "-Dtcat.service=tcat6".
        if (javaOpts.indexOf(dashDTcatDotServiceEquals) == -1) {
            if (javaOpts.length() > 0) {
                javaOpts += " ";
            }
            final String windowsServiceName = System.getProperty("tcat.service", "TcatServer");
            javaOpts += dashDTcatDotServiceEquals + (isWindows ? windowsServiceName : "tcat6");
        }

        // CATALINA_BASE wins over CATALINA_HOME, each taken from the environment first and the
        // system property second; CATALINA_BASE=/opt/t gives "-Dtcat.data=/opt/t/tcat-data". When
        // all four are unset, string concatenation yields "null" followed by the separator and
        // "tcat-data".
        if (javaOpts.indexOf(dashDTcatDotDataEquals) == -1) {
            if (javaOpts.length() > 0) {
                javaOpts += " ";
            }

            javaOpts += dashDTcatDotDataEquals;

            // On Windows the path is wrapped in double quotes.
            if (isWindows) {
                javaOpts += "\"";
            }

            String catalinaBase = env.get("CATALINA_BASE");
            if (catalinaBase == null) {
                catalinaBase = System.getProperty("catalina.base");
            }

            String catalinaHome = env.get("CATALINA_HOME");
            if (catalinaHome == null) {
                catalinaHome = System.getProperty("catalina.home");
            }

            String tcatHome = catalinaBase == null ? catalinaHome : catalinaBase;
            javaOpts += tcatHome + File.separator + "tcat-data";

            // Same test as isWindows, so the closing quote always pairs with the opening one.
            if (osName.startsWith("Windows")) { //Windows needs quoting
                javaOpts += "\"";
            }
        }

        env.put("JAVA_OPTS", javaOpts);

        // Only one of JAVA_HOME and JRE_HOME is set here; the other keeps whatever the environment
        // had.
        Pair<String, String> javaHomeEnvVariable = getJavaHome(env);
        env.put(javaHomeEnvVariable.left, javaHomeEnvVariable.right);

        env.put("TOMCAT_USER", getTomcatUser(env));

        // An unset value is still put, so a HashMap entry with a null value results when both the
        // variable and the property are missing.
        String catalinaHome = env.get("CATALINA_HOME");
        if (catalinaHome == null) {
            catalinaHome = System.getProperty("catalina.home");
        }
        env.put("CATALINA_HOME", catalinaHome);

        String catalinaBase = env.get("CATALINA_BASE");
        if (catalinaBase == null) {
            catalinaBase = System.getProperty("catalina.base");
        }
        env.put("CATALINA_BASE", catalinaBase);

        // Masking runs after every computed value is in place, so a filtered JAVA_OPTS hides the
        // built string as well.
        for (String filterOutKey : filteredEnvironmentVariables) {
            if (env.containsKey(filterOutKey)) {
                env.put(filterOutKey, filteredPropertyValue);
            }
        }

        return env;
    }
    
    /**
     * A null map means a copy of the process environment, and a null file means
     * TCAT_ENVIRONMENT_FILE. Lines are written in order: TOMCAT_USER, CATALINA_HOME,
     * CATALINA_BASE, the Java home, JAVA_OPTS, every other variable, then the Windows-only PROCRUN
     * lines. The passed map is changed by the reference resolution below.
     */
    public void saveEnvironmentVariables(
        Map<String, String> environmentVariables, File environmentFile) throws Exception {
        if (environmentVariables == null) {
            // a copy: the references resolved below are put back into it
            environmentVariables = new HashMap<String, String>(System.getenv());
        }

        if (environmentFile == null) {
            environmentFile = new File(TCAT_ENVIRONMENT_FILE);
        }
        // An absolute path gives a parent for relative names, so the parent check below can work.
        environmentFile = environmentFile.getAbsoluteFile();

        // Writing goes ahead when the file or its parent directory is writable; otherwise an
        // existing file causes an IOException, and a missing one leads to creating its
        // directories.
        if (!environmentFile.canWrite() && (environmentFile.getParent() == null ||
            !(new File(environmentFile.getParent()).canWrite()))) {
            if (environmentFile.exists()) {
                throw new IOException(
                    "Can't write to the environment file " + TCAT_ENVIRONMENT_FILE + " (file exists and is not writable by the JVM user " + System.getProperty("user.name") + ").");
            } else {
                // mkdirs returns false when the directories cannot be created, and also when they
                // already exist, so an existing but unwritable directory ends in the IOException
                // below.
                boolean success = environmentFile.getParentFile().mkdirs();
                if (!success) {
                    throw new IOException(
                        "Can't write to the environment file " + TCAT_ENVIRONMENT_FILE + " (the directory " + TCAT_RESTART_FILES_DIRECTORY + " is not writable by the JVM user " + System.getProperty("user.name") + ").");
                }
            }
        }

        // Closed in the finally block even when a write fails, so a failure can leave a partly
        // written file.
        FileWriter envWriter = new FileWriter(environmentFile);
        try {
            String osName = System.getProperty("os.name");
            boolean isWindows = osName.startsWith("Windows");

            // Reused by writeEnvironmentLine, which clears it on each call.
            StringBuilder sb = new StringBuilder();
            String envLine;
            // Collects every line written before the PROCRUN section, joined by "#", to become
            // PROCRUN_ENV on Windows.
            String procrunEnv = "";

            // Only values of existing keys are replaced, which does not change a HashMap's
            // structure, so the loop can go on. Later variables see the resolved values of earlier
            // ones in iteration order, and a null value throws inside the try and is left as it
            // is.
            for (String varName : environmentVariables.keySet()) {
                final String value = environmentVariables.get(varName);

                //try and resolve any environment variable references in the values
                try {
    				String value2 = ReferenceProcessor.resolveRefs(value, environmentVariables, true, true, osName);
    				// The converted form is stored only when resolution changed the value.
    				if (!value.equals(value2)) {
    				    value2 = ReferenceProcessor.convertEnvVarRefs(value2, osName);
    				    environmentVariables.put(varName, value2);
    				}
    			} catch (RuntimeException e) {
    				// we tried to resolve the references, but failed -- the
    				// original value is kept as it is
    			}
            }

            //We need to pull in these particular environment variables to ensure
            //the spawned JVM1 has the right values
            String currentVarName = "TOMCAT_USER";
            // The computed variables are written first, so they come before the copied ones in the
            // file.
            String currentUsername = getTomcatUser(environmentVariables);

            envLine = writeEnvironmentLine(currentVarName, currentUsername, sb, isWindows);
            envWriter.write(envLine);
            procrunEnv = procrunEnv + (procrunEnv.length() > 0 ? "#" : "") + envLine;

            String catalinaHome = environmentVariables.get("CATALINA_HOME");
            if (catalinaHome == null) {
                catalinaHome = System.getProperty("catalina.home");
            }

            envLine = writeEnvironmentLine("CATALINA_HOME", catalinaHome, sb, isWindows);
            envWriter.write(envLine);
            procrunEnv = procrunEnv + (procrunEnv.length() > 0 ? "#" : "") + envLine;

            String catalinaBase = environmentVariables.get("CATALINA_BASE");
            if (catalinaBase == null) {
                catalinaBase = System.getProperty("catalina.base");
            }

            envLine = writeEnvironmentLine("CATALINA_BASE", catalinaBase, sb, isWindows);
            envWriter.write(envLine);
            procrunEnv = procrunEnv + (procrunEnv.length() > 0 ? "#" : "") + envLine;

            // Writes only whichever of JAVA_HOME or JRE_HOME was chosen; the loop below skips
            // both, so the other is never written.
            Pair<String, String> javaHomeEnvVariable = getJavaHome(environmentVariables);
            envLine = writeEnvironmentLine(javaHomeEnvVariable.left, javaHomeEnvVariable.right, sb, isWindows);
            envWriter.write(envLine);
            procrunEnv = procrunEnv + (procrunEnv.length() > 0 ? "#" : "") + envLine;

            String javaOpts = environmentVariables.get("JAVA_OPTS");
            if (javaOpts == null) {
                javaOpts = "";
            }

            //Filter out the obscure properties, to prevent duplication
            javaOpts = javaOpts.replaceAll("\\s+-Dtcat.obscure[^\\s]+", "");

            envLine = writeEnvironmentLine("JAVA_OPTS", javaOpts, sb, isWindows);
            envWriter.write(envLine);
            procrunEnv = procrunEnv + (procrunEnv.length() > 0 ? "#" : "") + envLine;

            for (String key : environmentVariables.keySet()) {
                if (key.equals("JAVA_OPTS") ||
                        key.equals("JAVA_HOME") ||
                        key.equals("JRE_HOME") ||
                        key.equals("TOMCAT_USER") ||
                        key.equals("CATALINA_HOME") ||
                        key.equals("CATALINA_BASE")) {
                    //No, we don't want to set JAVA_OPTS twice, or any of the variables stored above...
                    continue;
                }

                String value = environmentVariables.get(key);

                envLine = writeEnvironmentLine(key, value, sb, isWindows);
                envWriter.write(envLine);
                procrunEnv = procrunEnv + (procrunEnv.length() > 0 ? "#" : "") + envLine;
            }

            if (isWindows) {
                //Since the *.bat files do not ingest the JAVA_OPTS and CATALINA_OPTS
                //environment variables passed to them, as windows does not set them
                //in the environment, we must find a way of working around that.
                String procrunOpts = javaOpts;


                RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
                List<String> jvmArgs = runtimeMxBean.getInputArguments();
                //Check if we need to set any of the args explicitly
                for (String jvmArg : jvmArgs) {
                    // Of the JVM arguments that are not already in procrunOpts, only -noverify is
                    // added, as -Xverify:none and at most once.
                    if (!jvmArg.startsWith("-")) {
                        continue;
                    }

                    //Check if the arg is already in procrun opts
                    if (procrunOpts.contains(jvmArg)) {
                        //The value may be correct, so let's not go blatting it
                        continue;
                    }

                    if (jvmArg.equals("-noverify")) {
                        //procrun gets -noverify as -Xverify:none
                        jvmArg = "-Xverify:none";

                        if (procrunOpts.contains("-Xverify:none")) {
                            continue;
                        }

                        if (procrunOpts.length() > 0) {
                            procrunOpts += "#";
                        }
                        procrunOpts += jvmArg;
                    }
                }

                String catalinaOpts = environmentVariables.get("CATALINA_OPTS");
                if (catalinaOpts != null) {
                    // Split on single whitespace characters, so runs of spaces yield empty entries
                    // that the "-" test skips; the same rule as above applies to -noverify.
                    String[] catalinaOptsArray = catalinaOpts.split("\\s");
                    for (String catalinaOpt : catalinaOptsArray) {
                        if (!catalinaOpt.startsWith("-")) {
                            continue;
                        }

                        //Check if the arg is already in procrun opts
                        if (procrunOpts.contains(catalinaOpt)) {
                            //The value may be correct, so let's not go blatting it
                            continue;
                        }

                        if (catalinaOpt.equals("-noverify")) {
                            //procrun gets -noverify as -Xverify:none
                            catalinaOpt = "-Xverify:none";

                            if (procrunOpts.contains("-Xverify:none")) {
                                continue;
                            }

                            if (procrunOpts.length() > 0) {
                                procrunOpts += "#";
                            }
                            procrunOpts += catalinaOpt;
                        }
                    }
                }

                // The greedy (.*) picks the last -Xms option given in megabytes: "-Xms512m
                // -Xmx1024m" gives PROCRUN_JVM_MS=512, while "-Xms1g" does not match.
                if (procrunOpts.matches("(.*)-Xms([^# ]+)m(.*)")) {
                    String jvmMs = procrunOpts.replaceAll("(.*)-Xms([^# ]+)m(.*)", "$2");
                    envLine = writeEnvironmentLine("PROCRUN_JVM_MS", jvmMs, sb, isWindows);
                    envWriter.write(envLine);
                    procrunEnv = procrunEnv + (procrunEnv.length() > 0 ? "#" : "") + envLine;
                }

                if (procrunOpts.matches("(.*)-Xmx([^# ]+)m(.*)")) {
                    String jvmMx = procrunOpts.replaceAll("(.*)-Xmx([^# ]+)m(.*)", "$2");
                    envLine = writeEnvironmentLine("PROCRUN_JVM_MX", jvmMx, sb, isWindows);
                    envWriter.write(envLine);
                    procrunEnv = procrunEnv + (procrunEnv.length() > 0 ? "#" : "") + envLine;
                }

                // Stack size is read only in kilobytes: "-Xss256k" gives PROCRUN_JVM_SS=256.
                if (procrunOpts.matches("(.*)-Xss([^# ]+)k(.*)")) {
                    String jvmSs = procrunOpts.replaceAll("(.*)-Xss([^# ]+)k(.*)", "$2");
                    envLine = writeEnvironmentLine("PROCRUN_JVM_SS", jvmSs, sb, isWindows);
                    envWriter.write(envLine);
                    procrunEnv = procrunEnv + (procrunEnv.length() > 0 ? "#" : "") + envLine;
                }

                //In case we've had to append additional options, we must fix up the formatting
                procrunOpts = procrunOpts.replaceAll("\\s+-", "#-");
                procrunOpts = procrunOpts.replace('\r', '#');
                procrunOpts = procrunOpts.replace('\n', '#');
                procrunOpts = procrunOpts.replaceAll("#+", "#"); //collapse multiple ## to #
                // Heap and stack options are removed together with one "#" next to them, whatever
                // their unit; each pattern spans the whole string and so removes one occurrence:
                // "-Xms512m#-Dx=1" becomes "-Dx=1".
                procrunOpts = procrunOpts.replaceAll("(.*)-Xms[^# ]+#+(.*)", "$1$2");
                procrunOpts = procrunOpts.replaceAll("(.*)#+-Xms[^# ]+(.*)", "$1$2");
                procrunOpts = procrunOpts.replaceAll("(.*)-Xmx[^# ]+#+(.*)", "$1$2");
                procrunOpts = procrunOpts.replaceAll("(.*)#+-Xmx[^# ]+(.*)", "$1$2");
                procrunOpts = procrunOpts.replaceAll("(.*)-Xss[^# ]+#+(.*)", "$1$2");
                procrunOpts = procrunOpts.replaceAll("(.*)#+-Xss[^# ]+(.*)", "$1$2");

                // Any -noverify still next to a "#", for example one from JAVA_OPTS, is rewritten
                // as -Xverify:none.
                procrunOpts = procrunOpts.replaceAll("(.*)-noverify#+(.*)", "$1" + "-Xverify:none" + "#$2");
                procrunOpts = procrunOpts.replaceAll("(.*)#+-noverify(.*)", "$1" + "#" + "-Xverify:none" + "$2");

                // PROCRUN_OPTS is not added to procrunEnv, so it does not appear inside
                // PROCRUN_ENV.
                envLine = writeEnvironmentLine("PROCRUN_OPTS", procrunOpts, sb, isWindows);
                envWriter.write(envLine);

                // If each line ends in a CR LF pair, "set A=1", "#" and "set B=2" become "set
                // A=1###set B=2##", then collapse to "set A=1#set B=2#", and lose their "set "
                // prefixes to give "A=1#B=2#".
                procrunEnv = procrunEnv.replace('\r', '#');
                procrunEnv = procrunEnv.replace('\n', '#');
                procrunEnv = procrunEnv.replaceAll("#+", "#"); //collapse multiple ## to #
                procrunEnv = procrunEnv.replaceAll("\\#set ", "#");
                procrunEnv = procrunEnv.replaceAll("^set ", "");

                envLine = writeEnvironmentLine("PROCRUN_ENV", procrunEnv, sb, isWindows);
                envWriter.write(envLine);
            }
        } finally {
            envWriter.close();
        }
        envWriter = null;
    }    

    /**
     * System.gc only requests a collection; the JVM may ignore it.
     */
    public void forceGC() {
        System.gc();
    }

    /**
     * Windows gets "set KEY=value" as is; elsewhere the value is quoted with inner quotes escaped,
     * so key A and value say "x" give A="say \"x\"". A null value throws on the quoted path and is
     * written as "null" on Windows.
     */
    private String writeEnvironmentLine(String key, String value, StringBuilder sb, boolean isWindows) {
        sb.setLength(0);
        if (isWindows) {
            sb.append("set ");
        }
        sb.append(key);
        sb.append("=");
        if (!isWindows) {
            sb.append("\"");
            value = value.replace("\"", "\\\"");
        }
        sb.append(value);
        if (!isWindows) {
            sb.append("\"");
        }
        sb.append(LINE_SEPARATOR);
        return sb.toString();
    }

    /**
     * Checked in order: JAVA_HOME and then JRE_HOME from the map, then the java.home property,
     * then jre.home, and finally ("JAVA_HOME", "/usr").
     */
    private Pair<String, String> getJavaHome(Map<String, String> environmentVariables) {
        String currentJavaHome = environmentVariables.get("JAVA_HOME");
        if (currentJavaHome == null) {
            String currentJreHome = environmentVariables.get("JRE_HOME");
            if (currentJreHome != null) {
                return new Pair<String, String>("JRE_HOME", currentJreHome);
            } else {
                currentJavaHome = System.getProperty("java.home");
                if (currentJavaHome == null) {
                    currentJreHome = System.getProperty("jre.home");
                    if (currentJreHome == null) {
                        //We need to set some kind of environment variable, just in case
                        return new Pair<String, String>("JAVA_HOME", "/usr");
                    } else {
                        return new Pair<String, String>("JRE_HOME", currentJreHome);
                    }
                } else {
                    // The separator is escaped for use in a regex, so the pattern below matches
                    // paths whose last segment starts with "jre", such as /usr/lib/jvm/jdk/jre or
                    // /opt/jre1.8.
                    String platformSlash = File.separator;
                    if (File.separator.equals("/")) {
                        platformSlash = "\\/";
                    } else if (File.separator.equals("\\")) {
                        platformSlash = "\\\\";
                    }

                    //Java home may or may not be the 'JRE directory'
                    if (currentJavaHome.matches("^.*" + platformSlash + "jre[^" + platformSlash + "]*$")) {
                        // For a jre-named path, the sibling ../bin decides: with no java or
                        // java.exe in it the path is a JRE_HOME; with a launcher the canonical
                        // parent is used, so /opt/jdk/jre gives JAVA_HOME=/opt/jdk. A missing bin
                        // falls through.
                        final File binDir = new File(
                            currentJavaHome + File.separator + ".." + File.separator + "bin");
                        if (binDir.exists()) {
                            if (!new File(binDir, "java").exists() &&
                                !new File(binDir, "java.exe").exists()) {
                                //no java launcher next to the jre, so it is a plain JRE
                                return new Pair<String, String>("JRE_HOME", currentJavaHome);
                            }
                            try {
                                currentJavaHome = new File(currentJavaHome + File.separator + "..").getCanonicalPath();
                                return new Pair<String, String>("JAVA_HOME", currentJavaHome);
                            } catch (IOException ioe) {
                                //eat this exception - the parent directory
                                //could not be resolved, keep the jre path
                            }
                        }
                    }

                    // Reached when ../bin is missing or the parent could not be resolved: a path
                    // that does not exist is kept as JAVA_HOME, and an existing jre-named one
                    // becomes JRE_HOME.
                    if (!(new File(currentJavaHome).exists())) {
                        return new Pair<String, String>("JAVA_HOME", currentJavaHome);
                    } else {
                        //Java home may or may not be the 'JRE directory'
                        if (currentJavaHome.matches("^.*" + platformSlash + "jre[^" + platformSlash + "]*$")) {
                            return new Pair<String, String>("JRE_HOME", currentJavaHome);
                        } else {
                            return new Pair<String, String>("JAVA_HOME", currentJavaHome);
                        }
                    }
                }
            }
        } else {
            return new Pair<String, String>("JAVA_HOME", currentJavaHome);
        }
    }

    /**
     * Checked in order: TOMCAT_USER from the map, the user.name property, USER from the map, and
     * then "tomcat".
     */
    private String getTomcatUser(Map<String, String> environmentVariables) {
        //We need to pull in these particular environment variables to ensure
        //the spawned JVM1 has the right values
        String currentUsername = environmentVariables.get("TOMCAT_USER");
        if (currentUsername == null) {
            currentUsername = System.getProperty("user.name");
            if (currentUsername == null) {
                currentUsername = environmentVariables.get("USER");
                if (currentUsername == null) {
                    currentUsername = "tomcat";
                }
            }
        }
        return currentUsername;
    }

    public String getFilteredPropertyValue() {
        return filteredPropertyValue;
    }

    public void setFilteredPropertyValue(String filteredPropertyValue) {
        this.filteredPropertyValue = filteredPropertyValue;
    }

    /**
     * Holds two values that never change; the outer code reads left and right directly. As an
     * inner class, each instance also keeps a reference to the enclosing service.
     */
    class Pair<L, R> {
        private final L left;
        private final R right;

        Pair(L left, R right) {
            this.left = left;
            this.right = right;
        }

        public L getLeft() {
            return left;
        }

        public R getRight() {
            return right;
        }

        @Override
        public int hashCode() {
            return left.hashCode() ^ right.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (!(o instanceof Pair)) return false;
            Pair<L, R> pair = (Pair<L, R>) o;
            return this.left.equals(pair.getLeft()) &&
                    this.right.equals(pair.getRight());
        }
    }

	/**
	 * Returns null for a property that is not set.
	 */
	@Override
	public String getSystemProperty(String key) {
		return System.getProperty(key);
	}

	/**
	 * Changes the property for the whole JVM and returns the previous value, or null if there was
	 * none; System.setProperty throws on a null key or value.
	 */
	@Override
	public String setSystemProperty(String key, String value) {
		return System.setProperty(key, value);
	}
}
