/*
 * Serializable bean for one JNDI entry of an application, used both for a declared resource and
 * for a resource link.
 */
package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * A JNDI resource or resource link of an application.
 */
public class ApplicationResource implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    /**
     * Only resources set auth; for a link it stays null, as ResourceResolver leaves it unset.
     */
    private String auth;
    private String description;
    /** Name of the global resource, for a resource link. */
    private String globalName;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getAuth()
    {
        return auth;
    }

    public void setAuth(String auth)
    {
        this.auth = auth;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getGlobalName()
    {
        return globalName;
    }

    /**
     * Set only for links; plain resources filled by ResourceResolver keep it null.
     */
    public void setGlobalName(String globalName)
    {
        this.globalName = globalName;
    }
}
