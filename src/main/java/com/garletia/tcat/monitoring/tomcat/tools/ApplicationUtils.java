/*
 * Turns a Tomcat Context into the serializable model beans shown by the console: application
 * summary, servlets, servlet and filter mappings, filters, init parameters, sessions and context
 * attributes. Each public method reads the context afresh and returns newly built beans, so
 * results are snapshots sharing no state. Session and context attributes go through newAttribute
 * and setSize, which measure a value by serializing it into a counting null stream, and
 * getApplication reuses getApplicationSession to total session sizes. Application names pass
 * through getName so the root context reads as "/".
 */
package com.garletia.tcat.monitoring.tomcat.tools;

import com.garletia.tcat.monitoring.tomcat.beans.ResourceResolver;
import com.garletia.tcat.monitoring.tomcat.model.Application;
import com.garletia.tcat.monitoring.tomcat.model.ApplicationParam;
import com.garletia.tcat.monitoring.tomcat.model.ApplicationSession;
import com.garletia.tcat.monitoring.tomcat.model.Attribute;
import com.garletia.tcat.monitoring.tomcat.model.FilterInfo;
import com.garletia.tcat.monitoring.tomcat.model.FilterMapping;
import com.garletia.tcat.monitoring.tomcat.model.ServletInfo;
import com.garletia.tcat.monitoring.tomcat.model.ServletMapping;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardWrapper;
import org.apache.catalina.deploy.ApplicationParameter;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;

/**
 * Builds the model beans of an application from its Tomcat context.
 */
public final class ApplicationUtils
{
    /** Dispatcher names by FilterMap dispatcher mapping value (not a bit mask). */
    private static final String[] DISPATCHERS = {null, "ERROR", "FORWARD", "FORWARD,ERROR", "INCLUDE",
        "INCLUDE,ERROR", "INCLUDE,ERROR,FORWARD", "INCLUDE,FORWARD", "REQUEST", "REQUEST,ERROR",
        "REQUEST,ERROR,FORWARD", "REQUEST,ERROR,FORWARD,INCLUDE", "REQUEST,ERROR,INCLUDE", "REQUEST,FORWARD",
        "REQUEST,INCLUDE", "REQUEST,FORWARD,INCLUDE"};

    /**
     * Private because the class holds only static helpers and is never instantiated.
     */
    private ApplicationUtils()
    {
    }

    /**
     * @param resolver when not null, the servlet statistics and the resources are also read.
     * @param calcSessionSize whether to compute the serialized size of the sessions.
     */
    public static Application getApplication(Context context, ResourceResolver resolver, boolean calcSessionSize)
    {
        Application app = new Application();
        app.setName(getName(context));
        app.setDisplayName(context.getDisplayName());
        app.setDocBase(context.getDocBase());
        app.setAvailable(context.getAvailable());
        // Without a manager the session count and size keep whatever the bean holds by default;
        // with one, findSessions gives a snapshot array whose length is the count.
        if (context.getManager() != null)
        {
            Session[] sessions = context.getManager().findSessions();
            app.setSessionCount(sessions.length);
            if (calcSessionSize)
            {
                // Size is the sum over every attribute of every session; a session invalidated
                // while being read yields null and adds 0, so sessions of 120, invalidated and 80
                // bytes total 200.
                long size = 0;
                for (Session session : sessions)
                {
                    ApplicationSession appSession = getApplicationSession(session, true, false);
                    size += appSession == null ? 0 : appSession.getSize();
                }
                app.setSessionSize(size);
            }
        }
        // Servlet totals and resources are gathered only together, when a resolver is given; a
        // null resolver leaves both untouched.
        if (resolver != null)
        {
            for (Container child : context.findChildren())
            {
                // Only StandardWrapper children count, as only they expose request, error and
                // timing figures; each adds onto the running totals, e.g. servlets with 10 and 5
                // requests give 15, and the servlet count includes only these children.
                if (child instanceof StandardWrapper)
                {
                    StandardWrapper wrapper = (StandardWrapper)child;
                    app.setServletCount(app.getServletCount() + 1);
                    app.setRequestCount(app.getRequestCount() + wrapper.getRequestCount());
                    app.setErrorCount(app.getErrorCount() + wrapper.getErrorCount());
                    app.setProcessingTime(app.getProcessingTime() + wrapper.getProcessingTime());
                }
            }
            app.setResources(resolver.getApplicationResources(context));
        }
        return app;
    }

    public static List<ServletInfo> getApplicationServlets(Context context)
    {
        List<ServletInfo> servlets = new ArrayList<ServletInfo>();
        // Each Wrapper child becomes one ServletInfo and other child kinds are skipped; here every
        // Wrapper counts, unlike getApplication, which counts only StandardWrapper.
        for (Container child : context.findChildren())
        {
            if (!(child instanceof Wrapper))
            {
                continue;
            }
            Wrapper wrapper = (Wrapper)child;
            ServletInfo info = new ServletInfo();
            info.setApplicationName(getName(context));
            info.setServletName(wrapper.getName());
            info.setServletClass(wrapper.getServletClass());
            info.setAvailable(!wrapper.isUnavailable());
            info.setLoadOnStartup(wrapper.getLoadOnStartup());
            // Copying into a new ArrayList gives the bean a modifiable list independent of the
            // wrapper's array.
            info.setMappings(new ArrayList<String>(Arrays.asList(wrapper.findMappings())));
            // Statistics are read only from StandardWrapper; another Wrapper type leaves them at
            // the bean's defaults.
            if (wrapper instanceof StandardWrapper)
            {
                StandardWrapper sw = (StandardWrapper)wrapper;
                info.setRequestCount(sw.getRequestCount());
                info.setErrorCount(sw.getErrorCount());
                info.setProcessingTime(sw.getProcessingTime());
                info.setMinTime(sw.getMinTime());
                info.setMaxTime(sw.getMaxTime());
            }
            servlets.add(info);
        }
        return servlets;
    }

    public static List<ServletMapping> getApplicationServletMaps(Context context)
    {
        List<ServletMapping> mappings = new ArrayList<ServletMapping>();
        // One ServletMapping per URL pattern, so a servlet mapped to "/a" and "*.do" appears
        // twice.
        for (String pattern : context.findServletMappings())
        {
            ServletMapping mapping = new ServletMapping();
            mapping.setApplicationName(getName(context));
            mapping.setUrl(pattern);
            mapping.setServletName(context.findServletMapping(pattern));
            // A servlet name with no matching child leaves the class null and available false, the
            // primitive default.
            Wrapper wrapper = (Wrapper)context.findChild(mapping.getServletName());
            if (wrapper != null)
            {
                mapping.setServletClass(wrapper.getServletClass());
                mapping.setAvailable(!wrapper.isUnavailable());
            }
            mappings.add(mapping);
        }
        return mappings;
    }

    public static List<FilterInfo> getApplicationFilters(Context context)
    {
        List<FilterInfo> filters = new ArrayList<FilterInfo>();
        // One FilterInfo per filter definition, in the order findFilterDefs returns them; where
        // each filter applies is listed separately by getApplicationFilterMaps.
        for (FilterDef def : context.findFilterDefs())
        {
            FilterInfo info = new FilterInfo();
            info.setFilterName(def.getFilterName());
            info.setFilterClass(def.getFilterClass());
            info.setFilterDesc(def.getDescription());
            filters.add(info);
        }
        return filters;
    }

    /**
     * @return a mapping for each URL pattern and each servlet name of the filter maps,
     *      "*" standing for all.
     */
    public static List<FilterMapping> getApplicationFilterMaps(Context context)
    {
        List<FilterMapping> mappings = new ArrayList<FilterMapping>();
        for (FilterMap map : context.findFilterMaps())
        {
            // The definition may be missing for the map's filter name, in which case
            // newFilterMapping leaves the filter class null.
            FilterDef def = context.findFilterDef(map.getFilterName());
            // Every URL pattern and servlet name gets its own entry, so a map with patterns "/a"
            // and "/b", servlet "s" and match-all URLs gives four: "/a", "/b" and "*" with no
            // servlet, then "s" with no URL.
            for (String url : map.getURLPatterns())
            {
                mappings.add(newFilterMapping(map, def, url, null));
            }
            if (map.getMatchAllUrlPatterns())
            {
                mappings.add(newFilterMapping(map, def, "*", null));
            }
            for (String servletName : map.getServletNames())
            {
                mappings.add(newFilterMapping(map, def, null, servletName));
            }
            if (map.getMatchAllServletNames())
            {
                mappings.add(newFilterMapping(map, def, null, "*"));
            }
        }
        return mappings;
    }

    /**
     * @return the context parameters of web.xml followed by the application parameters of the
     *      context configuration.
     */
    public static List<ApplicationParam> getApplicationInitParams(Context context)
    {
        List<ApplicationParam> params = new ArrayList<ApplicationParam>();
        // web.xml context parameters come first, flagged as from the deployment descriptor and
        // carrying no description.
        for (String name : context.findParameters())
        {
            ApplicationParam param = new ApplicationParam();
            param.setName(name);
            param.setValue(context.findParameter(name));
            param.setFromDeplDescr(true);
            params.add(param);
        }
        // Context configuration parameters follow; fromDeplDescr is not set on them, so it keeps
        // the bean's default.
        for (ApplicationParameter parameter : context.findApplicationParameters())
        {
            ApplicationParam param = new ApplicationParam();
            param.setName(parameter.getName());
            param.setValue(parameter.getValue());
            param.setDescription(parameter.getDescription());
            params.add(param);
        }
        return params;
    }

    /**
     * @param calcSize whether to compute the serialized size of the attributes; a value that
     *      cannot be serialized counts for 0.
     * @param addAttributes whether to list the attributes.
     * @return the session, or null for a null or invalidated session.
     */
    public static ApplicationSession getApplicationSession(Session session, boolean calcSize, boolean addAttributes)
    {
        if (session == null)
        {
            return null;
        }
        try
        {
            // One clock reading serves both age and idle time so they are measured against the
            // same instant, in milliseconds: created at 1000, last accessed at 4000 and now 10000
            // give age 9000 and idle 6000.
            long now = System.currentTimeMillis();
            ApplicationSession appSession = new ApplicationSession();
            appSession.setId(session.getId());
            appSession.setCreationTime(new Date(session.getCreationTime()));
            appSession.setLastAccessTime(new Date(session.getLastAccessedTime()));
            appSession.setMaxIdleTime(session.getMaxInactiveInterval());
            appSession.setAge(now - session.getCreationTime());
            appSession.setIdleTime(now - session.getLastAccessedTime());
            appSession.setValid(session.isValid());
            // Attributes are read only when a size or a listing is asked for, since either means
            // touching every attribute of the session.
            if (calcSize || addAttributes)
            {
                List<Attribute> attributes = new ArrayList<Attribute>();
                HttpSession httpSession = session.getSession();
                for (Enumeration<?> names = httpSession.getAttributeNames(); names.hasMoreElements(); )
                {
                    String name = (String)names.nextElement();
                    Object value = httpSession.getAttribute(name);
                    Attribute attribute = newAttribute(name, value);
                    if (calcSize)
                    {
                        // Each attribute's serialized size is added to the session total; a value
                        // that cannot be serialized adds 0.
                        setSize(attribute, value);
                        appSession.setSize(appSession.getSize() + attribute.getSize());
                    }
                    attributes.add(attribute);
                }
                // Without addAttributes the list was built only for sizing and is dropped here.
                if (addAttributes)
                {
                    appSession.setAttributes(attributes);
                }
            }
            return appSession;
        }
        catch (IllegalStateException e)
        {   // invalidated meanwhile
            return null;
        }
    }

    /**
     * @return the servlet context attributes; a value that cannot be serialized has size 0.
     */
    public static List<Attribute> getApplicationAttributes(Context context) throws NotSerializableException
    {
        List<Attribute> attributes = new ArrayList<Attribute>();
        ServletContext servletContext = context.getServletContext();
        for (Enumeration<?> names = servletContext.getAttributeNames(); names.hasMoreElements(); )
        {
            String name = (String)names.nextElement();
            Object value = servletContext.getAttribute(name);
            Attribute attribute = newAttribute(name, value);
            // Context attributes always get a size, whereas for sessions sizing is optional.
            setSize(attribute, value);
            attributes.add(attribute);
        }
        return attributes;
    }

    /**
     * @return the context name, "/" for the root context.
     */
    private static String getName(Context context)
    {
        // The root context has the empty name, so "" becomes "/" while "/shop" is returned as is.
        return "".equals(context.getName()) ? "/" : context.getName();
    }

    private static FilterMapping newFilterMapping(FilterMap map, FilterDef def, String url, String servletName)
    {
        FilterMapping mapping = new FilterMapping();
        mapping.setUrl(url);
        mapping.setServletName(servletName);
        mapping.setFilterName(map.getFilterName());
        int dispatcher = map.getDispatcherMapping();
        // Any value outside the table's index range, zero included, gives a null dispatcher text
        // instead of an index error, e.g. 0 or 16 both give null.
        mapping.setDispatcherMap(dispatcher > 0 && dispatcher < DISPATCHERS.length ? DISPATCHERS[dispatcher] : null);
        mapping.setFilterClass(def == null ? null : def.getFilterClass());
        return mapping;
    }

    private static Attribute newAttribute(String name, Object value)
    {
        Attribute attribute = new Attribute();
        attribute.setName(name);
        // String.valueOf turns a null value into the text "null" while the type stays null, so a
        // null attribute still shows a value.
        attribute.setValue(String.valueOf(value));
        attribute.setType(value == null ? null : value.getClass().getName());
        return attribute;
    }

    /**
     * Sets the number of bytes of the value once serialized, left at 0 when it cannot be serialized.
     */
    private static void setSize(Attribute attribute, Object value)
    {
        // Serialized bytes go to a null stream and are only counted, so the serialized form is
        // never held in memory.
        CountingOutputStream counter = new CountingOutputStream(NullOutputStream.NULL_OUTPUT_STREAM);
        try
        {
            ObjectOutputStream out = new ObjectOutputStream(counter);
            // The constructor puts the stream header in the stream's buffer; flushing pushes it to
            // the counter so the reset that follows drops it from the size.
            out.flush();
            counter.resetByteCount(); // leave the stream header out
            out.writeObject(value);
            // Flushing before reading the count is needed because writeObject can leave bytes
            // buffered inside the stream.
            out.flush();
            // A value failing partway, such as one holding a non-serializable field, throws before
            // this line, so the size is never set from a partial count.
            attribute.setSize(counter.getByteCount());
        }
        catch (IOException e)
        {
            // size unknown, left at 0
        }
    }
}
