/*
 * Serializable bean for one filter mapping row: a filter applied to a URL pattern or to a servlet
 * name, with its dispatcher types and the filter's class.
 */
package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * One URL pattern or servlet name mapped to a filter.
 */
public class FilterMapping implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String url;
    private String servletName;
    /**
     * Links the row to the FilterInfo of the same name.
     */
    private String filterName;
    /** Dispatcher types, e.g. "REQUEST,FORWARD". */
    private String dispatcherMap;
    private String filterClass;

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

    public String getFilterName()
    {
        return filterName;
    }

    public void setFilterName(String filterName)
    {
        this.filterName = filterName;
    }

    public String getDispatcherMap()
    {
        return dispatcherMap;
    }

    /**
     * Kept as one comma-separated string, not a set, so "REQUEST,FORWARD" and "FORWARD,REQUEST"
     * compare as different values.
     */
    public void setDispatcherMap(String dispatcherMap)
    {
        this.dispatcherMap = dispatcherMap;
    }

    public String getFilterClass()
    {
        return filterClass;
    }

    public void setFilterClass(String filterClass)
    {
        this.filterClass = filterClass;
    }
}
