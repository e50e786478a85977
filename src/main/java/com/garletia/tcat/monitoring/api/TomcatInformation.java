/*
 * Serializable holder for the Tomcat server type and its list of connector descriptions, filled
 * through setters and read back through getters.
 */
package com.garletia.tcat.monitoring.api;

import com.garletia.tcat.ConnectorInfo;

import java.io.Serializable;
import java.util.List;

/**
 * The server type and the connectors of the Tomcat the agent runs in.
 */
public class TomcatInformation implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String serverType;
    /**
     * The list is stored and returned as the same reference, so changes made through either side
     * are shared.
     */
    private List<ConnectorInfo> connectors;

    public String getServerType()
    {
        return serverType;
    }

    public void setServerType(String serverType)
    {
        this.serverType = serverType;
    }

    public List<ConnectorInfo> getConnectors()
    {
        return connectors;
    }

    public void setConnectors(List<ConnectorInfo> connectors)
    {
        this.connectors = connectors;
    }
}
