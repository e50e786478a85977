/*
 * Tests SystemServiceImpl over a tree with an /agent context. The tests cover the environment
 * variables it reports, command execution logged to a dated file, saving environment variables
 * with references resolved and values quoted, and the connectors it lists from the tree's service.
 */
package com.garletia.tcat.monitoring.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garletia.tcat.ConnectorInfo;
import com.garletia.tcat.TomcatTree;
import com.garletia.tcat.monitoring.api.TomcatInformation;
import com.garletia.tcat.monitoring.impl.command.DefaultCommandFactory;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.connector.Connector;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemServiceImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final TomcatTree tree = new TomcatTree("Sys");
    private final SystemServiceImpl system = new SystemServiceImpl();

    {
        tree.context("/agent");
        // Runs after the field initializers, so tree.bean already holds the /agent wrapper.
        system.setContainerWrapper(tree.bean);
    }

    @Test
    public void environmentGetsTcatOptionsAndCatalinaBase() throws Exception {
        String base = System.getenv("CATALINA_BASE");
        // CATALINA_BASE from the environment wins over the catalina.base property, and the
        // expected value follows the same order.
        base = base != null ? base : System.getProperty("catalina.base");
        Map<String, String> env = system.getEnvironmentVariables();
        assertEquals(base, env.get("CATALINA_BASE"));
        String opts = env.get("JAVA_OPTS");
        assertTrue(opts, opts.contains("-Dtcat.service=tcat6"));
        // tcat.data is expected to be the base, a separator, then "tcat-data".
        assertTrue(opts, opts.contains("-Dtcat.data=" + base + File.separator + "tcat-data"));
    }

    /**
     * The timeout fails the test if execute blocks.
     */
    @Test(timeout = 10000)
    public void executeLogsAllOutputAndReleasesTheLog() throws Exception {
        system.setCommandFactory(new DefaultCommandFactory());
        // The log name carries today's date as yyyy-MM-dd under catalina.base/logs, and the
        // directory is made first so the log can be written.
        File log = new File(System.getProperty("catalina.base"), "logs/tcat-agent-exec-output."
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        log.getParentFile().mkdirs();
        // only the last command is redirected by the shell: the first one's stderr comes through the pipes
        system.execute("head -c 100000 /dev/zero | tr '\\0' x >&2; true");

        String out = FileUtils.readFileToString(log, "UTF-8");
        // All 100000 "x" characters written to stderr must reach the log.
        assertTrue(out.contains(StringUtils.repeat("x", 100000)));
        // Lists the process's open descriptors through /proc, which is Linux-specific, and checks
        // none still points at the log, so execute must have closed it.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(log.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void savedEnvironmentHasResolvedQuotedValues() throws Exception {
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("CATALINA_HOME", "/opt/tomcat");
        vars.put("CATALINA_BASE", "/srv/tcat");
        // LOGS refers to CATALINA_BASE with $, OUT refers to LOGS with ${} and holds quotes, and
        // MIX names an unknown NOPE.
        vars.put("LOGS", "$CATALINA_BASE/logs");
        vars.put("OUT", "${LOGS}/out \"x\"");
        vars.put("MIX", "$LOGS:$NOPE");
        File file = tmp.newFile("tcat-env.conf");
        system.saveEnvironmentVariables(vars, file);

        List<String> lines = Files.readAllLines(file.toPath());
        assertTrue(lines.toString(), lines.contains("CATALINA_BASE=\"/srv/tcat\""));
        // Values are written in double quotes with references resolved, so LOGS becomes
        // /srv/tcat/logs.
        assertTrue(lines.toString(), lines.contains("LOGS=\"/srv/tcat/logs\""));
        // Quotes inside OUT's value are escaped with a backslash.
        assertTrue(lines.toString(), lines.contains("OUT=\"/srv/tcat/logs/out \\\"x\\\"\""));
        // The unknown $NOPE is kept but rewritten in the ${NOPE} form.
        assertTrue(lines.toString(), lines.contains("MIX=\"/srv/tcat/logs:${NOPE}\""));
    }

    @Test
    public void tomcatInfoListsConnectors() throws Exception {
        Connector connector = new Connector("HTTP/1.1");
        connector.setPort(8080);
        // The connector is added after the service is built, and getTomcatInfo is expected to
        // report its port, the scheme "http" and its protocol.
        tree.service.addConnector(connector);
        TomcatInformation info = system.getTomcatInfo();
        assertEquals(1, info.getConnectors().size());
        ConnectorInfo http = info.getConnectors().get(0);
        assertEquals(8080, http.getPort());
        assertEquals("http", http.getScheme());
        assertEquals("HTTP/1.1", http.getProtocol());
    }
}
