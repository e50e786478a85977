/*
 * Provides the shared base for the container services. It holds the injected container wrapper,
 * through which subclasses reach the Tomcat container. It resolves a context from a URL-friendly
 * name and reads a server file into a SourceListing. The wrapper must be set before findContext is
 * called, because the lookup goes through it.
 */
package com.garletia.tcat.monitoring.impl;

import com.garletia.tcat.monitoring.tomcat.beans.ContainerWrapperBean;
import com.garletia.tcat.monitoring.tomcat.model.jsp.SourceListing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Timestamp;

import org.apache.catalina.Context;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for the container service classes.
 * 
 */
public class AbstractContainerService 
{
	/** Log instance for all child classes to use */
	protected final transient Log logger = LogFactory.getLog(getClass());
	/** Wrapper bean*/
	private ContainerWrapperBean containerWrapper;

	public void setContainerWrapper(ContainerWrapperBean wrapper)
	{
		this.containerWrapper = wrapper;
	}

	public ContainerWrapperBean getContainerWrapper()
	{
		return containerWrapper;
	}

    /**
     * Turns an encoded context name into a container path and looks it up. A null name throws
     * IllegalArgumentException, while an unknown name gives null.
     */
    protected Context findContext(String ctxName)
    {
        if (ctxName == null)
        {
            throw new IllegalArgumentException("contextName is a required parameter");
        }

        //a single # is taken as a path delimiter, ## is kept as is
        ctxName = ctxName.replaceAll("##", "@@");
        // Doubled hashes are parked as "@@" first so only single ones become slashes, e.g.
        // "#app##v2#x" becomes "#app@@v2#x", then "/app@@v2/x", then "/app##v2/x".
        ctxName = ctxName.replace('#', '/');
        ctxName = ctxName.replaceAll("@@", "##");

        Context context = getContainerWrapper().getTomcatContainer().findContext(ctxName);
        // The root context may be registered under the empty name, so a lone "#" (now "/") gets a
        // second lookup with "".
        if (context == null && "/".equals(ctxName))
        {   // could be ROOT context, try again with "" instead of "/"
            ctxName = "";
            context = getContainerWrapper().getTomcatContainer().findContext(ctxName);
        }
        return context;
    }

	/**
	 * Reads with the platform default encoding taken from the file.encoding system property.
	 */
	protected SourceListing getServerFile(String name) throws IOException 
	{
		return getServerFile(name, System.getProperty("file.encoding"), true);
	}

    /**
     * Returns an empty SourceListing, not null, when name is null or no such file exists.
     * Otherwise it fills in the name, absolute path, encoding and last-modified time, then reads
     * the whole file as text in defaultEncoding. Read failures propagate as IOException.
     */
    protected SourceListing getServerFile(String name, String defaultEncoding, boolean includeContent) throws IOException 
    {
        SourceListing result = new SourceListing();
        if (name != null)
        {
            File file = new File(name);
            if (file.exists())
            {
                result.setFileName(file.getName());
                result.setAbsoluteFileName(file.getAbsolutePath());
                result.setEncoding(defaultEncoding);
                result.setLastModified(new Timestamp(file.lastModified()));

                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream(file);
                    result.setContent(IOUtils.toString(fis, result.getEncoding()));
                }
                finally
                {
                    // Closes the stream even when reading or decoding fails, so the file handle is
                    // not held.
                    IOUtils.closeQuietly(fis);
                }
            }
        }
        return result;
    }
}
