package com.garletia.tcat.monitoring.tomcat.beans;

import com.garletia.tcat.monitoring.tomcat.TomcatContainer;

import org.apache.catalina.Wrapper;

/**
 * Gives the services access to the Tomcat container, from the wrapper Tomcat hands to the
 * agent servlet.
 */
public class ContainerWrapperBean
{
    /**
     * Volatile, so a container set on one thread is seen by the others. It is null until
     * setWrapper is called.
     */
    private volatile TomcatContainer tomcatContainer;
    /**
     * One resolver is shared for the life of the bean.
     */
    private final ResourceResolver resourceResolver = new ResourceResolver();

    public void setWrapper(Wrapper wrapper)
    {
        tomcatContainer = new TomcatContainer(wrapper);
    }

    public TomcatContainer getTomcatContainer()
    {
        return tomcatContainer;
    }

    public ResourceResolver getResourceResolver()
    {
        return resourceResolver;
    }
}
