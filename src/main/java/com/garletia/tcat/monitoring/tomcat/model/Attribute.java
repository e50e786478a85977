package com.garletia.tcat.monitoring.tomcat.model;

import java.io.Serializable;

/**
 * A session or servlet context attribute.
 */
public class Attribute implements Serializable
{
    /**
     * A different serialVersionUID makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    /** The value as text. */
    private String value;
    /** Class name of the value. */
    private String type;
    /** Serialized size in bytes (0 when unknown). */
    private long size;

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

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public long getSize()
    {
        return size;
    }

    /**
     * Zero also stands for unknown, so a true size of zero cannot be told apart.
     */
    public void setSize(long size)
    {
        this.size = size;
    }
}
