/*
 * Converts the JNDI resources and resource links that a Tomcat context's naming configuration
 * declares into ApplicationResource beans, returned together in one list.
 */
package com.garletia.tcat.monitoring.tomcat.beans;

import com.garletia.tcat.monitoring.tomcat.model.ApplicationResource;

import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.ContextResource;
import org.apache.catalina.deploy.ContextResourceLink;
import org.apache.catalina.deploy.NamingResources;

/**
 * Reads the JNDI resources declared by an application.
 */
public class ResourceResolver
{
    /**
     * @return the resources and resource links of the context.
     */
    public List<ApplicationResource> getApplicationResources(Context context)
    {
        List<ApplicationResource> resources = new ArrayList<ApplicationResource>();
        NamingResources naming = context.getNamingResources();
        // A context without naming resources yields an empty list rather than null.
        if (naming == null)
        {
            return resources;
        }
        // Resources come first, in the order findResources returns them, and each keeps its name,
        // type, auth and description.
        for (ContextResource resource : naming.findResources())
        {
            ApplicationResource appResource = new ApplicationResource();
            appResource.setName(resource.getName());
            appResource.setType(resource.getType());
            appResource.setAuth(resource.getAuth());
            appResource.setDescription(resource.getDescription());
            resources.add(appResource);
        }
        // Links follow the resources; they get no auth, but they record the name of the global
        // resource they point to.
        for (ContextResourceLink link : naming.findResourceLinks())
        {
            ApplicationResource appResource = new ApplicationResource();
            appResource.setName(link.getName());
            appResource.setType(link.getType());
            appResource.setDescription(link.getDescription());
            appResource.setGlobalName(link.getGlobal());
            resources.add(appResource);
        }
        // A new list is built on every call, so a caller may change it without touching the
        // context.
        return resources;
    }
}
