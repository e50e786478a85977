/*
 * Tcat agent servlet running inside Tomcat as a ContainerServlet, so Tomcat hands it its own
 * Wrapper. init() walks from that wrapper up to the Context, Host, Engine and Service, publishes
 * the wrapper to the Spring-managed ContainerWrapperBean and lets the base servlet start; on
 * Windows it then writes the process ID file used for shell restarts. The remaining methods answer
 * the base class: which manager to use and where its properties live, how to build and stop an
 * HTTPS connector with client authentication on the same Service, and what metadata and port
 * describe this server.
 */
package com.garletia.tcat.agent.web;

import com.garletia.common.agent.servlet.AbstractAgentManager;
import com.garletia.common.agent.servlet.AbstractAgentServlet;
import com.garletia.tcat.monitoring.api.SystemService;
import com.garletia.tcat.monitoring.impl.command.WindowsShellRestartCommand;
import com.garletia.tcat.monitoring.tomcat.beans.ContainerWrapperBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.ContainerServlet;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Service;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.util.ServerInfo;
import org.apache.commons.io.FileUtils;
import org.apache.commons.modeler.util.IntrospectionUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AgentServlet extends AbstractAgentServlet implements ContainerServlet
{

    public static final String CONTEXT_PATH = "contextPath";
    public static final String APPBASE = "appbase";
    public static final String HOSTS = "hosts";
    public static final String CONNECTORS = "connectors";

    /**
     * Tomcat sets this through setWrapper before init(); without it init() fails with a
     * NullPointerException.
     */
    protected Wrapper wrapper;
    private Host host;
    private Context context;
    private Engine engine;
    private Service svc;
    /**
     * The secure connector built by doCreateSecureConnector; it stays null until then.
     */
    private Connector connector;

    @Override
    public void init() throws ServletException
    {
        // Each cast assumes the standard containment of a Wrapper inside a Context, inside a Host,
        // inside an Engine.
        context = (Context) wrapper.getParent();
        this.host = (Host) context.getParent();
        this.engine = (Engine) host.getParent();
        this.svc = engine.getService();
        // The monitoring services see the running Tomcat through this wrapper.
        WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext()).getBean(ContainerWrapperBean.class).setWrapper(wrapper);
        super.init();
        try
        {
            // Any failure here, including an IOException, is rethrown unchecked and so aborts
            // servlet initialization.
            writePidFile();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected AbstractAgentManager createAgentManager()
    {
        return new AgentManager();
    }

    @Override
    protected void configureManager(AbstractAgentManager manager)
    {
        // The truststore attributes are published only after manager.initialize succeeds; an
        // IOException there becomes a RuntimeException.
        String agentPropsPath = getAgentPropertiesPath();
        log.info("Using agent.properties from: " + agentPropsPath);
        ServletContext servletContext = getServletContext();
        manager.setPropertiesFile(agentPropsPath);
        try
        {
            manager.initialize(servletContext);
            servletContext.setAttribute("agent.truststore.path", manager.getTrustStoreLocation());
            servletContext.setAttribute("agent.truststore.password", manager.getTrustStorePassword());
            servletContext.setAttribute("agent.truststore.alias", manager.getCertificateAlias());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    protected String getAgentPropertiesPath()
    {
        // Precedence: the tcat.agent.properties system property, then agent.properties in the
        // restart-files directory if that file exists, then WEB-INF/agent.properties inside the
        // webapp. getRealPath can return null when the webapp is not expanded on disk.
        String agentPropsPath = System.getProperty("tcat.agent.properties");
        if (agentPropsPath == null)
        {
            agentPropsPath = SystemService.TCAT_RESTART_FILES_DIRECTORY + File.separator + "agent.properties";
            if (!new File(agentPropsPath).exists())
            {
                agentPropsPath = getServletContext().getRealPath("WEB-INF/agent.properties");
            }
        }
        return agentPropsPath;
    }

    private void writePidFile() throws IOException
    {
        String osName = System.getProperty("os.name");
        // Only Windows writes a PID file; on any other system this method does nothing.
        if (osName.startsWith("Windows"))
        {
            String pid = WindowsShellRestartCommand.getCurrentPID();
            File pidFile = new File(SystemService.TCAT_RESTART_FILES_DIRECTORY, "pid.txt");
            // touch makes sure the file exists, so the permission checks below test a real file.
            FileUtils.touch(pidFile);
            if (pidFile.canRead() && pidFile.canWrite())
            {
                // Deleting and recreating the file replaces any old PID. The file then holds the
                // PID followed by a carriage return, encoded as ISO-8859-1.
                pidFile.delete();
                FileOutputStream fos = new FileOutputStream(pidFile);
                try
                {
                    fos.write((pid + "\r").getBytes("ISO-8859-1"));
                    fos.flush();
                }
                finally
                {
                    fos.close();
                }
            }
            else
            {
                log.error("Cannot read/write process ID file " + pidFile.getCanonicalPath()
                        + " -- shell script restarts will not function properly.");
            }
        }
    }

    @Override
    protected void doShutdownSecureConnector() throws LifecycleException
    {
        // Relies on the connector set by doCreateSecureConnector; if called before that, it throws
        // NullPointerException.
        connector.stop();
    }

    @Override
    protected String doCreateSecureConnector(HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
        // Builds an HTTPS connector on the manager's secure port using the HTTP/1.1 protocol
        // class; the SSL settings below depend on the Tomcat major version.
        connector = new Connector("org.apache.coyote.http11.Http11Protocol");
        connector.setPort(getAgentManager().getSecurePort());
        connector.setScheme("https");
        connector.setSecure(true);
        String address = null;
        String host = null;
        // Bind address: with no request, use the configured secure address, and a null there
        // leaves the connector's address unset. With a request and no configured address, use the
        // request's local address and save it as secureAddress.
        if (req == null)
        {
            address = getAgentManager().getSecureAddress();
        }
        else
        {
            address = getAgentManager().getSecureAddress();
            if (address == null)
            {
                address = req.getLocalAddr();
                // A loopback local address would leave the connector reachable only locally, so
                // the connector binds to all interfaces and records the host from the Host header
                // instead. Example: Host header node1:8080 parses to node1, which is saved as
                // secureAddress while the connector binds 0.0.0.0. Without a Host header no
                // secureAddress is saved.
                if (address.contains("127.0.0.1"))
                {
                    address = "0.0.0.0";
                    String hostValue = req.getHeader("host");
                    if (hostValue != null)
                    {
                        URL url = null;
                        try
                        {
                            url = new URL("http://" + hostValue);
                            host = url.getHost();
                            getAgentManager().getProperties().setProperty("secureAddress", (host != null ? host : address));
                        }
                        catch (MalformedURLException e)
                        {
                            log.warn("Couldn't parse Host header value: " + hostValue);
                            getAgentManager().getProperties().setProperty("secureAddress", address);
                        }
                    }
                }
                else
                {
                    getAgentManager().getProperties().setProperty("secureAddress", address);
                }

                // Writes the properties back to the file that getAgentPropertiesPath picks, even
                // when nothing was set above.
                getAgentManager().storeAgentProperties(getAgentPropertiesPath());
            }
        }
        if (address != null)
        {
            IntrospectionUtils.setProperty(connector, "address", address);
        }

        String keystorePath = getAgentManager().getKeystoreLocation();
        String keystorePass = "<keystore-password>";

        // Version switch on the running Tomcat: 5.x sets the SSL and client-auth options on the
        // protocol handler, while 6.x and 7.x set them on the connector itself, and 7.x names the
        // keystore attribute keystoreFile instead of keystore. For example, server number 6.0.x
        // takes the second branch and sets keystore.
        if (ServerInfo.getServerNumber().startsWith("5."))
        {
            Object protocolHandler = IntrospectionUtils.getProperty(connector, "protocolHandler");
            IntrospectionUtils.setProperty(protocolHandler, "clientauth", "true");
            IntrospectionUtils.setProperty(protocolHandler, "truststoreFile", getAgentManager().getTrustStoreLocation());
            IntrospectionUtils.setProperty(protocolHandler, "truststorePass", getAgentManager().getTrustStorePassword());
            IntrospectionUtils.setProperty(protocolHandler, "truststoreType", getAgentManager().getTrustStoreType());

            IntrospectionUtils.setProperty(protocolHandler, "keystore", keystorePath);
            IntrospectionUtils.setProperty(protocolHandler, "keypass", keystorePass);

            // IBM J9 JVMs use the IbmX509 manager algorithm, so the key and trust algorithms and
            // the SSL protocol are set to IBM names.
            if (System.getProperty("java.vm.name").startsWith("IBM J9"))
            {
                IntrospectionUtils.setProperty(protocolHandler, "algorithm", "IbmX509");
                IntrospectionUtils.setProperty(protocolHandler, "truststoreAlgorithm", "IbmX509");
                IntrospectionUtils.setProperty(connector, "sslProtocol", "SSL_TLS");
            }

        }
        else if (ServerInfo.getServerNumber().startsWith("6.") ||
            ServerInfo.getServerNumber().startsWith("7."))
        {

            IntrospectionUtils.setProperty(connector, "SSLEnabled", "true");

            IntrospectionUtils.setProperty(connector, "sslProtocol", "TLS");
            IntrospectionUtils.setProperty(connector, "clientAuth", "true");
            IntrospectionUtils.setProperty(connector, "truststoreFile", getAgentManager().getTrustStoreLocation());
            IntrospectionUtils.setProperty(connector, "truststorePass", getAgentManager().getTrustStorePassword());
            IntrospectionUtils.setProperty(connector, "truststoreType", getAgentManager().getTrustStoreType());

            if ( ServerInfo.getServerNumber().startsWith("7.")) {
              IntrospectionUtils.setProperty(connector, "keystoreFile", keystorePath);
            } else {
              IntrospectionUtils.setProperty(connector, "keystore", keystorePath);
            }
            IntrospectionUtils.setProperty(connector, "keystorePass", keystorePass);
        }
        else
        {
            // Any other version fails before the connector is added to the Service or started.
            throw new UnsupportedOperationException("Tomcat version " + ServerInfo.getServerNumber()
                    + " is currently unsupported.");
        }


        // Adding the connector to the Service found in init() lets it serve that Service's engine
        // and web applications, including this one.
        svc.addConnector(connector);
        connector.start();
        log("Built secure Tcat connector on port " + connector.getPort());

        // resp is null when there was no request, and then no agentVersion header is sent.
        if (resp != null)
        {
            resp.setHeader("Tcat-Agent", getAgentManager().getProperties().getProperty("agentVersion"));
        }
        String secureUrl = "https://" + getAgentManager().getSecureAddress() + ":" + getAgentManager().getSecurePort()
                + context.getPath();
        return secureUrl;
    }

    protected Hashtable<String, String> getServiceMetadata()
    {

        StandardServer server = (StandardServer) svc.getServer();

        String serverInfo = server.getServerInfo();
        StringBuffer connectors = new StringBuffer();
        // Joins one port-scheme-protocol entry per connector, with a comma only before the second
        // and later entries; port 8080 with scheme http gives 8080-http- followed by the
        // connector's protocol string.
        for (Connector connector : svc.findConnectors())
        {
            int port = connector.getPort();
            if (connectors.length() != 0)
            {
                connectors.append(",");
            }
            connectors.append(port).append("-").append(connector.getScheme()).append("-").append(connector.getProtocol());
        }

        // The type key carries the server info string read from the StandardServer.
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put(CONTEXT_PATH, context.getPath());
        props.put(CONNECTORS, connectors.toString());
        props.put(APPBASE, host.getAppBase());
        props.put("type", serverInfo);
        return props;
    }

    protected int getPort()
    {
        // Port of the first connector the Service lists; an empty connector array throws
        // ArrayIndexOutOfBoundsException.
        Connector connector = svc.findConnectors()[0];
        return connector.getPort();
    }

    protected String getServiceType()
    {
        return Constants.SERVICE_TYPE;
    }

    protected String getSystemPropertyPrefix()
    {
        return "tcat.";
    }

    @Override
    protected String getProductName()
    {
        return "Tcat";
    }

    public Wrapper getWrapper()
    {
        return wrapper;
    }

    /**
     * ContainerServlet hook: Tomcat calls this with the servlet's own wrapper before init().
     */
    public void setWrapper(Wrapper wrapper)
    {
        this.wrapper = wrapper;
    }

}
