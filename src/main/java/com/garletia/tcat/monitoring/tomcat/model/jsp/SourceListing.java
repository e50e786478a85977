/*
 * Serializable bean carrying one source file's name, full path, character encoding, modification
 * time and text, each set separately through setters with no checking.
 */
package com.garletia.tcat.monitoring.tomcat.model.jsp;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * The content of a source file (JSP, generated servlet, descriptor).
 */
public class SourceListing implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String fileName;
    /**
     * Independent of fileName: neither setter derives or changes the other, so the two can
     * disagree if set inconsistently.
     */
    private String absoluteFileName;
    private String encoding;
    /**
     * The Timestamp passed to the setter is kept and returned as the same reference, so changing
     * that object afterwards changes this listing too.
     */
    private Timestamp lastModified;
    private String content;

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getAbsoluteFileName()
    {
        return absoluteFileName;
    }

    public void setAbsoluteFileName(String absoluteFileName)
    {
        this.absoluteFileName = absoluteFileName;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public Timestamp getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(Timestamp lastModified)
    {
        this.lastModified = lastModified;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }
}
