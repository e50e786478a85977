/*
 * Serializable bean describing one servlet of an application: its name and class, the application
 * it belongs to, availability, load-on-startup value, URL mappings and request statistics. Counts
 * are ints and times are longs in ms. The bean only stores them and derives nothing, so a reader
 * must compute any average from processingTime and requestCount.
 */
package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;
import java.util.List;

/**
 * A servlet of an application with its statistics.
 */
public class ServletInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Name of the owning application, so ServletInfo beans gathered from several applications stay
     * distinguishable.
     */
    private String applicationName;
    private String servletName;
    private String servletClass;
    private boolean available;
    /**
     * Stored as an int; 0 is also the value left when it is never set.
     */
    private int loadOnStartup;
    private int requestCount;
    private int errorCount;
    /** Total processing time in ms; min and max times are in ms too. */
    private long processingTime;
    private long minTime;
    private long maxTime;
    /**
     * Mapping patterns of the servlet, returned as the stored list; null until set.
     */
    private List<String> mappings;

    public String getApplicationName()
    {
        return applicationName;
    }

    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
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

    public int getLoadOnStartup()
    {
        return loadOnStartup;
    }

    public void setLoadOnStartup(int loadOnStartup)
    {
        this.loadOnStartup = loadOnStartup;
    }

    public int getRequestCount()
    {
        return requestCount;
    }

    /**
     * With a requestCount of 40 and a processingTime of 1200, the average is 1200 / 40 = 30 ms;
     * with a count of 0, that integer division throws.
     */
    public void setRequestCount(int requestCount)
    {
        this.requestCount = requestCount;
    }

    public int getErrorCount()
    {
        return errorCount;
    }

    public void setErrorCount(int errorCount)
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

    public long getMinTime()
    {
        return minTime;
    }

    public void setMinTime(long minTime)
    {
        this.minTime = minTime;
    }

    public long getMaxTime()
    {
        return maxTime;
    }

    public void setMaxTime(long maxTime)
    {
        this.maxTime = maxTime;
    }

    public List<String> getMappings()
    {
        return mappings;
    }

    public void setMappings(List<String> mappings)
    {
        this.mappings = mappings;
    }
}
