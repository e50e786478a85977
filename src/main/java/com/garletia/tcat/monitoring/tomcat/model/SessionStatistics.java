/*
 * Serializable holder of five int session figures, filled and read through plain getters and
 * setters with no checks or computing of its own.
 */
package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * Session figures summed over all the applications.
 */
public class SessionStatistics implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Every counter starts at 0 until set, and any int is stored as is, negative or not; nothing
     * here relates the figures, so maxActiveSessions is not kept at or above activeSessions.
     */
    private int activeSessions;
    /**
     * Nothing in this class fixes the unit of the alive times.
     */
    private int averageAliveTime;
    private int expiredSessions;
    private int maxActiveSessions;
    private int maxAliveTime;

    public int getActiveSessions()
    {
        return activeSessions;
    }

    public void setActiveSessions(int activeSessions)
    {
        this.activeSessions = activeSessions;
    }

    public int getAverageAliveTime()
    {
        return averageAliveTime;
    }

    public void setAverageAliveTime(int averageAliveTime)
    {
        this.averageAliveTime = averageAliveTime;
    }

    public int getExpiredSessions()
    {
        return expiredSessions;
    }

    public void setExpiredSessions(int expiredSessions)
    {
        this.expiredSessions = expiredSessions;
    }

    public int getMaxActiveSessions()
    {
        return maxActiveSessions;
    }

    public void setMaxActiveSessions(int maxActiveSessions)
    {
        this.maxActiveSessions = maxActiveSessions;
    }

    public int getMaxAliveTime()
    {
        return maxAliveTime;
    }

    public void setMaxAliveTime(int maxAliveTime)
    {
        this.maxAliveTime = maxAliveTime;
    }
}
