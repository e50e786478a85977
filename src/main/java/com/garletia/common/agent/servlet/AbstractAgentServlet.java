/*
 * Servlet base that manages an agent's secure connector and advertises the agent over DNS-SD with
 * JmDNS. At init it builds and configures the agent manager, creates the connector at once when a
 * secure address is already recorded, and registers the service. A GET returns the connector URL,
 * creating the connector if there is none yet, and destroy shuts down the connector and discovery.
 * secureUrl is the shared state: non-null means a connector exists. Subclasses supply the manager,
 * the connector lifecycle, and the service type, name, port and TXT metadata.
 */
package com.garletia.common.agent.servlet;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Agent servlet: creates the secure connector on pairing (GET) and advertises the agent by
 * DNS-SD.
 */
public abstract class AbstractAgentServlet extends HttpServlet
{

    /**
     * getClass() resolves at runtime, so the logger is named after the concrete subclass.
     */
    protected final Log log = LogFactory.getLog(getClass());

    private AbstractAgentManager agentManager;
    /** URL of the secure connector, null while there is none. */
    private String secureUrl;
    private JmDNS jmdns;

    @Override
    public void init() throws ServletException
    {
        agentManager = createAgentManager();
        // getSecureAddress below reads the manager in the state this call leaves it.
        configureManager(agentManager);
        if (agentManager.getSecureAddress() != null)
        {
            // paired before: the secure connector is created at once
            try
            {
                secureUrl = doCreateSecureConnector(null, null);
            }
            catch (Exception e)
            {
                // The failure is only logged, so init still completes and discovery starts;
                // secureUrl stays null, so the next GET tries again.
                log.error("Could not create the secure connector", e);
            }
        }
        startDiscovery();
    }

    private void startDiscovery()
    {
        try
        {
            // With prefix P the property read is P + "discovery.address"; when it is blank or
            // absent, JmDNS picks its default interface.
            String address = System.getProperty(getSystemPropertyPrefix() + "discovery.address");
            jmdns = StringUtils.isNotBlank(address) ? JmDNS.create(InetAddress.getByName(address.trim())) : JmDNS.create();
            // Weight and priority are both 0.
            jmdns.registerService(ServiceInfo.create(getServiceType(), getProductName(), getPort(), 0, 0,
                    getServiceMetadata()));
        }
        catch (Exception e)
        {
            // The failure is only logged, so pairing still works; jmdns may stay null, which
            // destroy checks for.
            log.error("Could not advertise the agent by DNS-SD", e);
        }
    }

    /**
     * Pairing: answers the secure connector's URL as text/plain, creating the connector first if
     * there is none yet.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        String url;
        try
        {
            // The check and the creation run under one lock, so concurrent pairing requests create
            // at most one connector; the URL is copied so it can be written outside the lock.
            synchronized (this)
            {
                if (secureUrl == null)
                {
                    secureUrl = doCreateSecureConnector(req, resp);
                }
                url = secureUrl;
            }
        }
        catch (Exception e)
        {
            log.error("Could not create the secure connector", e);
            // The client gets status 500 with the exception message as the body; secureUrl stays
            // null, so a later request retries.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType("text/plain");
            resp.getWriter().print(e.getMessage());
            return;
        }
        resp.setContentType("text/plain");
        resp.getWriter().print(url);
    }

    @Override
    public void destroy()
    {
        if (secureUrl != null)
        {
            try
            {
                doShutdownSecureConnector();
            }
            catch (Exception e)
            {
                log.error("Could not shut the secure connector down", e);
            }
            // Cleared even when shutdown failed, so the servlet no longer reports a connector.
            secureUrl = null;
        }
        if (jmdns != null)
        {
            jmdns.unregisterAllServices();
            try
            {
                jmdns.close();
            }
            catch (IOException e)
            {
                log.warn("Could not close DNS-SD discovery", e);
            }
            // Cleared so that a repeated destroy skips discovery cleanup.
            jmdns = null;
        }
        super.destroy();
    }

    public AbstractAgentManager getAgentManager()
    {
        return agentManager;
    }

    protected abstract AbstractAgentManager createAgentManager();

    protected abstract void configureManager(AbstractAgentManager manager);

    /**
     * Creates and starts the secure connector. req and resp are null when called from init.
     *
     * @return the secure URL of the agent
     */
    protected abstract String doCreateSecureConnector(HttpServletRequest req, HttpServletResponse resp)
            throws Exception;

    protected abstract void doShutdownSecureConnector() throws Exception;

    /**
     * @return the TXT properties of the DNS-SD service
     */
    protected abstract Hashtable<String, String> getServiceMetadata();

    protected abstract int getPort();

    protected abstract String getServiceType();

    protected abstract String getSystemPropertyPrefix();

    protected abstract String getProductName();

}
