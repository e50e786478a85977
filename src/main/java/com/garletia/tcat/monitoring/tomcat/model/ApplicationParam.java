/*
 * Serializable bean for one context init parameter: its name, value and description, and a flag
 * telling where it was declared.
 */
package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * A context init parameter.
 */
public class ApplicationParam implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * The value is kept as a string, with no parsing or trimming.
     */
    private String value;
    private String description;
    /** True for a context-param of web.xml, false for a Parameter of the context configuration. */
    private boolean fromDeplDescr;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isFromDeplDescr()
    {
        return fromDeplDescr;
    }

    /**
     * Defaults to false, so a parameter whose origin was never set reads as coming from the
     * context configuration.
     */
    public void setFromDeplDescr(boolean fromDeplDescr)
    {
        this.fromDeplDescr = fromDeplDescr;
    }
}
