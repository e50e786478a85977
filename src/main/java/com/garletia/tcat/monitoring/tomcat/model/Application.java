/*
 * Serializable bean describing one deployed web application: its name, display name and docBase,
 * whether it is available, session count and size, servlet count, request and error totals, timing
 * and its JNDI resources. It only holds values set from outside and computes nothing itself, so
 * whoever fills it decides which fields carry data.
 */
package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;
import java.util.List;

/**
 * A deployed web application (a Tomcat context).
 */
public class Application implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Context name, "/" for the root context. */
    private String name;
    private String displayName;
    private String docBase;
    /**
     * Defaults to false, like every primitive field here that is never set.
     */
    private boolean available;
    private int sessionCount;
    /** Serialized size in bytes of all session attributes, when calculated. */
    private long sessionSize;
    private int servletCount;
    /**
     * Request and error counts are longs here, while ServletInfo keeps its own counts as ints.
     */
    private long requestCount;
    private long errorCount;
    /** Total processing time of the servlets, in ms. */
    private long processingTime;
    /** Average processing time, from the collected statistics. */
    private long avgTime;
    /**
     * JNDI resources and links of the application, such as the list ResourceResolver builds; null
     * until set.
     */
    private List<ApplicationResource> resources;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDocBase()
    {
        return docBase;
    }

    public void setDocBase(String docBase)
    {
        this.docBase = docBase;
    }

    public boolean isAvailable()
    {
        return available;
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
    }

    public int getSessionCount()
    {
        return sessionCount;
    }

    public void setSessionCount(int sessionCount)
    {
        this.sessionCount = sessionCount;
    }

    public long getSessionSize()
    {
        return sessionSize;
    }

    /**
     * Left at 0 when the size is not calculated, so 0 can mean either no sessions or no
     * calculation.
     */
    public void setSessionSize(long sessionSize)
    {
        this.sessionSize = sessionSize;
    }

    public int getServletCount()
    {
        return servletCount;
    }

    public void setServletCount(int servletCount)
    {
        this.servletCount = servletCount;
    }

    public long getRequestCount()
    {
        return requestCount;
    }

    public void setRequestCount(long requestCount)
    {
        this.requestCount = requestCount;
    }

    public long getErrorCount()
    {
        return errorCount;
    }

    public void setErrorCount(long errorCount)
    {
        this.errorCount = errorCount;
    }

    public long getProcessingTime()
    {
        return processingTime;
    }

    public void setProcessingTime(long processingTime)
    {
        this.processingTime = processingTime;
    }

    public long getAvgTime()
    {
        return avgTime;
    }

    /**
     * Stored as given; no link to processingTime or requestCount is enforced here.
     */
    public void setAvgTime(long avgTime)
    {
        this.avgTime = avgTime;
    }

    public List<ApplicationResource> getResources()
    {
        return resources;
    }

    public void setResources(List<ApplicationResource> resources)
    {
        this.resources = resources;
    }
}
