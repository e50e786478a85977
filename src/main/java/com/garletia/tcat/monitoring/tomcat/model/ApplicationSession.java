/*
 * Serializable snapshot of one HTTP session of an application: id, owning application, creation
 * and last access times, idle limit, age and idle time, validity, size and, optionally, its
 * attributes. Instants are Date values and durations are numbers in differing units, and the bean
 * stores them without checking that they agree with one another.
 */
package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * An HTTP session of an application.
 */
public class ApplicationSession implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String applicationName;
    /**
     * Dates are stored and returned as the same objects, so a caller that mutates one changes the
     * bean.
     */
    private Date creationTime;
    private Date lastAccessTime;
    /** Max inactive interval, in seconds. */
    private int maxIdleTime;
    /** Time since creation, in ms. */
    private long age;
    /** Time since last access, in ms. */
    private long idleTime;
    /**
     * A stored flag; the bean does not follow the live session, so it is not refreshed on its own.
     */
    private boolean valid;
    /** Serialized size in bytes of the attributes, when calculated. */
    private long size;
    /** The attributes, when requested (null otherwise). */
    private List<Attribute> attributes;
    /** Not recorded by Tomcat, so it stays null. */
    private String lastAccessedIP;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    public Date getCreationTime()
    {
        return creationTime;
    }

    public void setCreationTime(Date creationTime)
    {
        this.creationTime = creationTime;
    }

    public Date getLastAccessTime()
    {
        return lastAccessTime;
    }

    public void setLastAccessTime(Date lastAccessTime)
    {
        this.lastAccessTime = lastAccessTime;
    }

    public int getMaxIdleTime()
    {
        return maxIdleTime;
    }

    /**
     * Seconds, unlike age and idleTime, which are in ms: a 30 minute limit is 1800 here but
     * 1800000 as an idleTime.
     */
    public void setMaxIdleTime(int maxIdleTime)
    {
        this.maxIdleTime = maxIdleTime;
    }

    public long getAge()
    {
        return age;
    }

    public void setAge(long age)
    {
        this.age = age;
    }

    public long getIdleTime()
    {
        return idleTime;
    }

    public void setIdleTime(long idleTime)
    {
        this.idleTime = idleTime;
    }

    public boolean isValid()
    {
        return valid;
    }

    public void setValid(boolean valid)
    {
        this.valid = valid;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public List<Attribute> getAttributes()
    {
        return attributes;
    }

    /**
     * Null, the default, stands for attributes not requested rather than for a session without
     * attributes.
     */
    public void setAttributes(List<Attribute> attributes)
    {
        this.attributes = attributes;
    }

    public String getLastAccessedIP()
    {
        return lastAccessedIP;
    }

    public void setLastAccessedIP(String lastAccessedIP)
    {
        this.lastAccessedIP = lastAccessedIP;
    }
}
