/*
 * Serializable bean naming one filter of an application with its class and description; the
 * mappings that apply it are held separately in FilterMapping and linked by filter name.
 */
package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * A filter declared by an application.
 */
public class FilterInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Matches the filterName of the FilterMapping rows for this filter.
     */
    private String filterName;
    private String filterClass;
    private String filterDesc;

    public String getFilterName()
    {
        return filterName;
    }

    public void setFilterName(String filterName)
    {
        this.filterName = filterName;
    }

    public String getFilterClass()
    {
        return filterClass;
    }

    public void setFilterClass(String filterClass)
    {
        this.filterClass = filterClass;
    }

    public String getFilterDesc()
    {
        return filterDesc;
    }

    public void setFilterDesc(String filterDesc)
    {
        this.filterDesc = filterDesc;
    }
}
