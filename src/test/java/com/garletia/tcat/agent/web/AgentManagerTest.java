/*
 * Checks that AgentManager properties stored by one instance are read back by a fresh instance
 * over the same file. The secure port must parse to a number, and agentVersion, which the test
 * never sets, must read back as a fixed value. A relative keystore path must resolve against the
 * webapp folder, and an absolute trust store path must come back as given.
 */
package com.garletia.tcat.agent.web;

import static org.junit.Assert.assertEquals;

import com.garletia.tcat.TomcatTree;

import java.io.File;

import javax.servlet.ServletContext;

import org.apache.catalina.core.StandardContext;
import org.apache.naming.resources.FileDirContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storedPropertiesReadBackWithStoresResolvedInWebapp() throws Exception {
        File webapp = tmp.newFolder("agent");
        StandardContext agent = new TomcatTree("Agent").context("/agent");
        // The absolute doc base and a file-backed resource context let the ServletContext map
        // relative paths into the temporary webapp folder.
        agent.setDocBase(webapp.getAbsolutePath());
        agent.setResources(new FileDirContext());
        ServletContext servletContext = agent.getServletContext();
        String file = new File(tmp.getRoot(), "agent.properties").getPath();
        File trustStore = new File(tmp.getRoot(), "trust.jks");

        AgentManager first = new AgentManager();
        first.setPropertiesFile(file);
        first.initialize(servletContext);
        first.getProperties().setProperty("securePort", "51443");
        first.getProperties().setProperty("keystoreLocation", "WEB-INF/agent.jks");
        first.getProperties().setProperty("trustStoreLocation", trustStore.getAbsolutePath());
        // Writes to the same file the second instance then loads in initialize.
        first.storeAgentProperties(file);

        AgentManager second = new AgentManager();
        second.setPropertiesFile(file);
        second.initialize(servletContext);
        assertEquals(51443, second.getSecurePort());
        assertEquals("6.4.5", second.getProperties().getProperty("agentVersion"));
        // "WEB-INF/agent.jks" is expected under the webapp folder, not under the current
        // directory.
        assertEquals(new File(webapp, "WEB-INF/agent.jks").getPath(), second.getKeystoreLocation());
        assertEquals(trustStore.getAbsolutePath(), second.getTrustStoreLocation());
    }
}
