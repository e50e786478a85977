/*
 * Serializable bean pairing one URL pattern with the servlet it maps to, that servlet's class and
 * whether it is available; ApplicationUtils.getApplicationServletMaps fills one of these per
 * pattern.
 */
package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * A URL pattern mapped to a servlet.
 */
public class ServletMapping implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Holds the context name as ApplicationUtils gives it, with "/" for the root context.
     */
    private String applicationName;
    private String url;
    private String servletName;
    /**
     * Left null, with available left false, when the mapped servlet name matches no child of the
     * context.
     */
    private String servletClass;
    private boolean available;

    public String getApplicationName()
    {
        return applicationName;
    }

    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getServletName()
    {
        return servletName;
    }

    public void setServletName(String servletName)
    {
        this.servletName = servletName;
    }

    public String getServletClass()
    {
        return servletClass;
    }

    public void setServletClass(String servletClass)
    {
        this.servletClass = servletClass;
    }

    public boolean isAvailable()
    {
        return available;
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
    }
}
