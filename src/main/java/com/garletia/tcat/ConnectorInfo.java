/*
 * Serializable JavaBean with the port, protocol and scheme of a single connector; it only stores
 * what its setters are given.
 */
package com.garletia.tcat;

import java.io.Serializable;

/**
 * Port, protocol and scheme of one Tomcat connector.
 */
public class ConnectorInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * 0 until setPort is called.
     */
    private int port;
    private String protocol;
    private String scheme;

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public String getScheme()
    {
        return scheme;
    }

    public void setScheme(String scheme)
    {
        this.scheme = scheme;
    }
}
