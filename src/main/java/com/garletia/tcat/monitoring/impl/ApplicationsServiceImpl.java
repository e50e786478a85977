/*
 * Answers monitoring requests about deployed web applications by resolving each request's context
 * through findContext. It then hands the Tomcat objects to ApplicationUtils or to the container
 * wrapper's Tomcat container and resource resolver. Several queries target one context or, when
 * the named context is not found, every context the container reports. Session methods work on
 * each context's Manager: they list sessions filtered by matchSession, remove attributes, expire
 * sessions and sum manager counters into one SessionStatistics. JSP methods read page source and
 * generated servlet text in the encoding that Jasper's options give. The optional StatsDataStore
 * only feeds the average processing time in getApplication.
 */
package com.garletia.tcat.monitoring.impl;

import com.garletia.common.agent.stats.model.StatsDataStore;
import com.garletia.common.agent.util.Utils;
import com.garletia.tcat.monitoring.api.ApplicationsService;
import com.garletia.tcat.monitoring.tomcat.model.Application;
import com.garletia.tcat.monitoring.tomcat.model.ApplicationParam;
import com.garletia.tcat.monitoring.tomcat.model.ApplicationResource;
import com.garletia.tcat.monitoring.tomcat.model.ApplicationSession;
import com.garletia.tcat.monitoring.tomcat.model.Attribute;
import com.garletia.tcat.monitoring.tomcat.model.FilterInfo;
import com.garletia.tcat.monitoring.tomcat.model.FilterMapping;
import com.garletia.tcat.monitoring.tomcat.model.ServletInfo;
import com.garletia.tcat.monitoring.tomcat.model.ServletMapping;
import com.garletia.tcat.monitoring.tomcat.model.SessionSearchInfo;
import com.garletia.tcat.monitoring.tomcat.model.SessionStatistics;
import com.garletia.tcat.monitoring.tomcat.model.jsp.SourceListing;
import com.garletia.tcat.monitoring.tomcat.model.jsp.Summary;
import com.garletia.tcat.monitoring.tomcat.tools.ApplicationUtils;

import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Manager;
import org.apache.catalina.Session;
import org.apache.commons.modeler.util.IntrospectionUtils;
import org.apache.jasper.EmbeddedServletOptions;
import org.apache.jasper.Options;
import org.apache.naming.resources.Resource;

/**
 * Implementation for the <code>ApplicationsService</code>.
 * 
 * @see com.garletia.tcat.monitoring.api.ApplicationsService
 */
public class ApplicationsServiceImpl extends AbstractContainerService implements ApplicationsService
{   
    /** StatsDataStore instance (to obtain collected statistics) */
    private StatsDataStore statsDataStore;

	/**
	 * {@inheritDoc}.
	 */
    public List<Application> findAll(boolean loadSessionSize) throws Exception
    {
		// Every container the Tomcat container reports is cast to Context, and those with a null
		// name are skipped, so the result can be shorter than apps.
		List<Container> apps = getContainerWrapper().getTomcatContainer().findContexts();
		List<Application> applications = new ArrayList<Application>(apps.size());
		for (Container app : apps)
		{
		    Context appContext = (Context)app;
		    if (appContext.getName() != null)
		    {
		    	applications.add(ApplicationUtils.getApplication(appContext, 
		    			getContainerWrapper().getResourceResolver(), loadSessionSize));
		    }
		}
    	return applications;
    }

	/**
	 * {@inheritDoc}.
	 */
    public Application getApplication(String contextName, boolean loadServletsAndResources, boolean loadSessionSize) 
    		throws Exception
    {
        Context context = findContext(contextName);
        if (context == null)
        {
            return null;
        }

        // The resource resolver is passed only when servlets and resources are wanted; otherwise
        // null is handed over in its place.
        Application application = ApplicationUtils.getApplication(context, 
                loadServletsAndResources ? getContainerWrapper().getResourceResolver() : null, loadSessionSize);

        // The average time is read only if a stats store was injected, under the key
        // "app.avg_proc_time." plus the application name, e.g. "app.avg_proc_time./shop".
        if (loadServletsAndResources && getStatsDataStore() != null)
        {
            String avgStatisticName = "app.avg_proc_time." + application.getName();
            application.setAvgTime(getStatsDataStore().getLastValueForStat(avgStatisticName));
        }
        return application;
    }

	/**
	 * {@inheritDoc}.
	 */
    public List<ServletInfo> listServlets(String contextName) throws Exception
    {
        // A null name makes findContext throw, while a non-null name that matches no context falls
        // through to listing the servlets of every context.
        Context context = findContext(contextName);

        List<Container> ctxs;
        if (context == null)
        {
            ctxs = getContainerWrapper().getTomcatContainer().findContexts();
        }
        else
        {
            ctxs = new ArrayList<Container>();
            ctxs.add(context);
        }

        List<ServletInfo> servlets = new ArrayList<ServletInfo>();
        for (Container container : ctxs)
        {
            if (!(container instanceof Context))
            {
                continue;
            }
            Context ctx = (Context)container;
            List<ServletInfo> appServlets = ApplicationUtils.getApplicationServlets(ctx);
            for (ServletInfo servletInfo : appServlets)
            {
                // Each servlet's mappings are sorted in place, so they come out in their natural
                // order.
                Collections.sort(servletInfo.getMappings());
            }
            servlets.addAll(appServlets);
        }
        return servlets;
    }

	/**
	 * {@inheritDoc}.
	 */
	public List<FilterMapping> listFilterMappings(String contextName) throws Exception
	{		
		Context context = findContext(contextName);

		List<FilterMapping> filterMaps = ApplicationUtils.getApplicationFilterMaps(context);
		return filterMaps;
	}

	/**
	 * {@inheritDoc}.
	 */
    public List<ServletMapping> listServletMappings(String contextName) throws Exception
    {
        // Same rule as listServlets: an unmatched name widens the result to the mappings of all
        // contexts.
        Context context = findContext(contextName);

        List<Container> ctxs;
        if (context == null)
        {
            ctxs = getContainerWrapper().getTomcatContainer().findContexts();
        }
        else
        {
            ctxs = new ArrayList<Container>();
            ctxs.add(context);
        }

        List<ServletMapping> servletMaps = new ArrayList<ServletMapping>();
        for (Container container : ctxs)
        {
            if (!(container instanceof Context))
            {
                continue;
            }
            Context ctx = (Context)container;
            servletMaps.addAll(ApplicationUtils.getApplicationServletMaps(ctx));
        }
        return servletMaps;
    }

	/**
	 * {@inheritDoc}.
	 */
    public List<FilterInfo> listFilters(String contextName) throws Exception
    {
        Context context = findContext(contextName);
        List<FilterInfo> appFilters = ApplicationUtils.getApplicationFilters(context);
        return appFilters;
    }

	/**
	 * {@inheritDoc}.
	 */
    public List<ApplicationSession> findSessions(SessionSearchInfo searchInfo, String contextName, 
    		boolean includeSessionSize) throws Exception
    {
    	// As in listServlets, an unmatched name searches the sessions of every context.
    	Context context = findContext(contextName);
        List<Container> ctxs;
        if (context == null)
        {
            ctxs = getContainerWrapper().getTomcatContainer().findContexts();
        }
        else
        {
            ctxs = new ArrayList<Container>();
            ctxs.add(context);
        }

        List <ApplicationSession> sessionList = new ArrayList<ApplicationSession>();
        for (Container container : ctxs)
        {
            if (!(container instanceof Context))
            {
                continue;
            }
            Context ctx = (Context)container;
            // Contexts without a session manager are skipped. When the search is marked to be
            // applied but no search criteria are in use, every context is skipped and the result
            // is empty.
            if (ctx.getManager() == null || (searchInfo.isApply() && !searchInfo.isUseSearch()))
            {
                continue;
            }

            Session[] sessions = ctx.getManager().findSessions();
            for (Session session : sessions)
            {
                // Attributes are loaded only when the search uses them. A null description leaves
                // the session out of the result.
                ApplicationSession appSession = ApplicationUtils.getApplicationSession(
                		session, includeSessionSize, searchInfo.isUseAttr());
                if (appSession != null)
                {
                	if (matchSession(appSession, searchInfo))
                	{
                		if (ctx.getName() != null)
                		{
                			// The root context has an empty name, which is reported as "/".
                			appSession.setApplicationName(ctx.getName().length() > 0 ? ctx.getName() : "/"); //$NON-NLS-1$
                		}
                		sessionList.add(appSession);
                	}
                }
            }
        }
        return sessionList;
    }

	/**
	 * {@inheritDoc}.
	 */
    public void removeSessionAttribute(String contextName, String sessionId, String attrName) throws Exception
    {
        Context context = findContext(contextName);
        if (context == null)
        {   // the context has gone away while fetching sessions ?!!
            return;
        }

        // remove the session attribute
        Session session = context.getManager().findSession(sessionId);
        // A session that ended in the meantime is ignored.
        if (session != null)
        {
            // The attribute is removed through the servlet-level session view of the Catalina
            // session.
            session.getSession().removeAttribute(attrName);
        }
    }

	/**
	 * {@inheritDoc}.
	 */
    public Summary listContextJsps(String contextId, Summary summary, boolean calculatesize) throws Exception
    {
        Context context = findContext(contextId);
        summary = getContainerWrapper().getTomcatContainer().listContextJsps(context, summary, calculatesize );
        return summary;
    }

	/**
	 * {@inheritDoc}.
	 */
    public List<ApplicationParam> getApplicationInitParams(String contextId)
    		throws Exception 
    {
        Context context = findContext(contextId);
        return ApplicationUtils.getApplicationInitParams(context);
    }

	/**
	 * {@inheritDoc}.
	 */
    public void discardWorkDir(String contextId) throws Exception 
    {
        Context context = findContext(contextId);
        getContainerWrapper().getTomcatContainer().discardWorkDir(context);
    }

	/**
	 * {@inheritDoc}.
	 */
    public SourceListing getJspSource(String contextId, String jspUrlParam)
    		throws Exception 
    {
        Context context = findContext(contextId);
        String jspUrl = jspUrlParam;
        // Backslashes become slashes first, so backslash-separated paths are also caught by the
        // "../" removal below.
        jspUrl = jspUrl.replaceAll("\\\\", "/");
        // One pass can leave a new "../", so the removal repeats until none remain. For example,
        // "....//" loses its middle "../" and becomes "../", which the second pass removes.
        while (jspUrl.indexOf("../") != -1)
        {
            jspUrl = jspUrl.replaceAll("\\.\\./", "");
        }

        // The cleaned path is looked up in the context's resources; a path with no resource there
        // yields null.
        Resource jsp = (Resource)context.getResources().lookup(jspUrl);
        if (jsp == null)
        {   // no such JSP
            return null;
        }
        
        SourceListing result = new SourceListing();
        ServletContext sctx = context.getServletContext();
        // Jasper's options are built from the context's "jsp" servlet configuration, so the JSP
        // property groups in web.xml apply to this URL.
        ServletConfig scfg = (ServletConfig)context.findChild("jsp"); //$NON-NLS-1$
        Options opt = new EmbeddedServletOptions(scfg, sctx);
        final String descriptorPageEncoding = 
        	opt.getJspConfig().findJspProperty(jspUrl).getPageEncoding();
        
        // A page encoding from a matching JSP property group wins. Otherwise the encoding is
        // detected from the page's own content.
        if (descriptorPageEncoding != null &&
        		descriptorPageEncoding.length() > 0)
        {
        	//if encoding is set in web.xml
        	result.setEncoding(descriptorPageEncoding);
        } else {
        	result.setEncoding(Utils.getJSPEncoding(jsp.streamContent()));
        }
        // The content is streamed a second time for the read, since the first stream was handed to
        // encoding detection.
        result.setContent(
        		Utils.readStream(jsp.streamContent(), 
        		result.getEncoding()));

        return result;
    }

	/**
	 * {@inheritDoc}.
	 */
    public Summary recompileJsps(String contextId, Summary summary, 
    		List<String> jspNames) 
    {
        Context context = findContext(contextId);
        summary = getContainerWrapper().getTomcatContainer().recompileJsps(context, summary, jspNames);
        return summary;
    }

	/**
	 * {@inheritDoc}.
	 */
    public SourceListing getGeneratedServlet(String contextId, String jspUrl)
    		throws Exception
    {
        Context context = findContext(contextId);
        ServletContext sctx = context.getServletContext();
        ServletConfig scfg = (ServletConfig)context.findChild("jsp"); //$NON-NLS-1$
        Options opt = new EmbeddedServletOptions(scfg, sctx);
        // The generated servlet is read in Jasper's Java source encoding, not the page encoding.
        String encoding = opt.getJavaEncoding();
        
        SourceListing result = null;
        if (jspUrl != null)
        {
            // A null jspUrl, or no generated file name for it, leaves the result null. This
            // differs from getServerFile, which returns an empty listing for a missing file.
            String servletName = getContainerWrapper().getTomcatContainer().getServletFileNameForJsp(context, jspUrl);
            if (servletName != null)
            {
                result = getServerFile(servletName, encoding, true);
            }
        }
        return result;
    }

	/**
	 * {@inheritDoc}.
	 */
    public List<ApplicationResource> getApplicationResources(String contextId)
    		throws Exception
    {
        Context context = findContext(contextId);
        return getContainerWrapper().getResourceResolver().getApplicationResources(context);
    }

	/**
	 * {@inheritDoc}.
	 */
	public void expireSession(String contextName, String sessionID) throws Exception
	{   
	    Context context = findContext(contextName);
	    if (context == null)
	    {   // the context has gone away, and its sessions with it
	        return;
	    }
	    Session session = context.getManager().findSession(sessionID);
	    // Only a session that is still valid is expired, so one that already ended is not expired
	    // again.
	    if (session != null && session.isValid())
	    {
	        session.expire();
	    }
	}
	
	/**
	 * {@inheritDoc}.
	 */
	public void expireSessions(Map<String, String> sessionToContextMap) throws Exception
	{
		String sessionId, contextName;
	    Context context;
	    Manager manager;
	    Session session;
	    if (sessionToContextMap == null || sessionToContextMap.isEmpty())
	    {
	    	return;
	    }

	    // Each key is a session id and its value the context name, so a session id appears once.
	    // An unknown context just skips its entry, but a null context name makes findContext
	    // throw, and the remaining entries are not processed.
	    for (Map.Entry<String, String> entry : sessionToContextMap.entrySet())
	    {
	    	sessionId = entry.getKey();
	    	contextName = entry.getValue();
	    	context = findContext(contextName);
		    if (context == null)
		    {   
		    	//nothing to do, session already gone !
		    	continue;
		    }

		    manager = context.getManager();
		    session = manager.findSession(sessionId);
		    if (session != null && session.isValid())
		    {
		        session.expire();
		    }
	    }
	}

	/**
	 * {@inheritDoc}.
	 */
	public SessionStatistics getStatistics()
	{
	    // Sums counters over every context that has a manager. The alive times are added as well,
	    // so averageAliveTime is the total of each manager's average: 40 and 60 seconds give 100.
	    List<Container> apps = getContainerWrapper().getTomcatContainer().findContexts();
	    int activeSessions = 0, expiredSessions = 0, maxActiveSessions = 0, averageAliveTime = 0, maxAliveTime = 0;
	    Manager mgr;
	    Object expired; 
	    for (Container app : apps)
	    {
	        mgr = app.getManager();
	        if (mgr != null)
	        {
	            activeSessions += mgr.getActiveSessions();
	            try
	            {
	            	// expiredSessions is read by bean introspection because its type differs
	            	// between managers. A boxed Integer or Long is added, while a null value or a
	            	// failed lookup lands in the catch and adds nothing.
	            	expired = IntrospectionUtils.getProperty(mgr, "expiredSessions");
	            	//depending on the Manager this is an int or a long
	            	if (expired instanceof Integer || expired.getClass().isAssignableFrom(int.class))
	            	{
	                	expiredSessions += ((Integer)expired).intValue();
	            	}
	            	if (expired instanceof Long || expired.getClass().isAssignableFrom(long.class))
	            	{
	                	expiredSessions += ((Long)expired);
	            	}
	            }
	            catch (Exception ignore)
	            {
            		//not a int, not a long ?
	            }
	            maxActiveSessions += mgr.getMaxActive();
	            averageAliveTime += mgr.getSessionAverageAliveTime();
	            maxAliveTime += mgr.getSessionMaxAliveTime();
	        }   
	    }	    
	    SessionStatistics stats = new SessionStatistics();
	    stats.setActiveSessions(activeSessions);
        stats.setAverageAliveTime(averageAliveTime);
        stats.setExpiredSessions(expiredSessions);
        stats.setMaxActiveSessions(maxActiveSessions);
        stats.setMaxAliveTime(maxAliveTime);
        
	    return stats;
	}
	
	/**
	 * {@inheritDoc}.
	 */
	public ApplicationSession getSession(String contextName, String sid, boolean calcSize) throws Exception
	{
		Context context = findContext(contextName);
		if (context == null)
		{   // the context has gone away, and its sessions with it
			return null;
		}
		// Attributes are included here, and calcSize decides whether the session size is computed.
		return ApplicationUtils.getApplicationSession(context.getManager().findSession(sid), calcSize, true);
	}
	
	/**
	 * {@inheritDoc}.
	 */
	public List<Attribute> getApplicationAttributes(String contextName) throws Exception
	{
		Context context = findContext(contextName);
		List<Attribute> appAttrs = new ArrayList<Attribute>();
		try
		{
			// If an attribute cannot be serialized, an empty list is returned and only a warning
			// is logged, with the root context's empty name shown as "/".
			appAttrs = ApplicationUtils.getApplicationAttributes(context);
		}
		catch (NotSerializableException e)
		{
			logger.warn("Context " + ( contextName == null ? null : contextName.length() > 0 ? contextName : "/") + 
					" has non-serializable attributes.");
			if (logger.isDebugEnabled())
			{
				logger.debug(e);
			}
		}
		return appAttrs;
	}
	
	/**
	 * {@inheritDoc}.
	 */
	public SourceListing getWebXmlContent(String contextId) throws Exception
	{
        Context context = findContext(contextId);
        ServletContext sctx = context.getServletContext();
        // getRealPath maps the descriptor to a file on disk; if it gives null, getServerFile
        // returns an empty listing.
        String path = sctx.getRealPath("/WEB-INF/web.xml");
        SourceListing result = getServerFile(path);
        return result;
	}

	/**
	 * {@inheritDoc}.
	 */
	public SourceListing getContextXmlContent(String contextId) throws Exception
	{
        Context context = findContext(contextId);
        // A null configuration file path likewise yields an empty listing.
        String path = context.getConfigFile();
        SourceListing result = getServerFile(path);
        return result;
	}

	/**
	 * {@inheritDoc}.
	 */
	public void removeApplicationAttribute(String contextName, String attrName) throws Exception
	{
        Context context = findContext(contextName);
        if (context == null)
        {   // the context has gone away
            return;
        }
        context.getServletContext().removeAttribute(attrName);
	}
	
	public void setStatsDataStore(StatsDataStore statsDataStore)
    {
        this.statsDataStore = statsDataStore;
    }

    public StatsDataStore getStatsDataStore()
    {
        return statsDataStore;
    }
	
	/**
	 * Verifies if a given application session matches the search pattern. 
	 * @param appSession an application session.
	 * @param searchInfo the search pattern holding class.
	 * @return <code>true</code> if the session matches.
	 */
	protected boolean matchSession(ApplicationSession appSession, SessionSearchInfo searchInfo)
	{
    	// Starts as a match, and each enabled criterion in turn can only turn it false; once it is
    	// false, later checks are skipped. With search off, every session matches.
    	boolean sessionMatches = true;
    	if (searchInfo.isUseSearch())
    	{
    		// A session with no id skips the id check instead of failing it.
    		if (searchInfo.isUseSessionId() && appSession.getId() != null)
    		{
    			sessionMatches = searchInfo.getSessionIdPattern().matcher(appSession.getId()).matches();
    		}
    		if (sessionMatches && searchInfo.isUseAgeFrom())
    		{
    			// Bounds are given in seconds and session times in milliseconds, so 30 seconds
    			// becomes 30000. The 1000L keeps the product a long.
    			sessionMatches = appSession.getAge() >= searchInfo.getAgeFromSec() * 1000L;
    		}
    		if (sessionMatches && searchInfo.isUseAgeTo())
    		{
    			sessionMatches = appSession.getAge() <= searchInfo.getAgeToSec() * 1000L;
    		}
    		if (sessionMatches && searchInfo.isUseIdleTimeFrom())
    		{
    			sessionMatches = appSession.getIdleTime() >= searchInfo.getIdleTimeFromSec() * 1000L;
    		}
    		if (sessionMatches && searchInfo.isUseIdleTimeTo())
    		{
    			sessionMatches = appSession.getIdleTime() <= searchInfo.getIdleTimeToSec() * 1000L;
    		}
    		if (sessionMatches && searchInfo.isUseLastIP() && appSession.getLastAccessedIP() != null)
    		{
    			sessionMatches = appSession.getLastAccessedIP().indexOf(searchInfo.getLastIP()) > -1;
    		}
    		if (sessionMatches && searchInfo.isUseAttrName())
    		{
    			// Every name pattern must match at least one attribute name. The patterns are
    			// copied into a new list, so removing matched ones leaves searchInfo's list
    			// untouched. With patterns "a.*" and "b" and attributes "abc", "x", "b": "abc"
    			// removes "a.*", "b" removes "b", the list empties and the session matches. A
    			// session with no attributes never matches here.
    			sessionMatches = false;
    			List<Pattern> patterns = new ArrayList<Pattern>();
    			patterns.addAll(searchInfo.getAttrNamePatterns());
    			String attrName;
    			for (Attribute attribute : appSession.getAttributes())
    			{
    				attrName = attribute.getName();
    				if (attrName == null)
    				{
    					continue;
    				}
    				for (Iterator<Pattern> j = patterns.iterator(); j.hasNext(); )
    				{
    					Pattern pattern = j.next();
    					if (pattern.matcher(attrName).matches())
    					{
    						j.remove();
    					}
    				}
    				if (patterns.isEmpty())
    				{
    					sessionMatches = true;
    					break;
    				}
    			}
    		}    		
    	}
    	return sessionMatches;
	}
}
