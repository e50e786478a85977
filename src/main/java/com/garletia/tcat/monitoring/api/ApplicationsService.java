/*
 * Contract for inspecting and managing deployed web applications. It covers listing applications
 * with their servlets, filters and mappings; reading and removing application and session
 * attributes; finding and expiring sessions; and listing, viewing and recompiling JSPs and reading
 * deployment descriptors. Some methods name an application by contextName and others by contextId.
 * Several take flags that choose whether costlier data, such as session sizes or servlets and
 * resources, is loaded.
 */
package com.garletia.tcat.monitoring.api;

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

import java.util.List;
import java.util.Map;

/**
 * The web applications, their servlets, filters, sessions, attributes and JSPs.
 */
public interface ApplicationsService
{
    List<Application> findAll(boolean loadSessionSize) throws Exception;

    Application getApplication(String contextName, boolean loadServletsAndResources, boolean loadSessionSize)
            throws Exception;

    List<ServletInfo> listServlets(String contextName) throws Exception;

    List<FilterMapping> listFilterMappings(String contextName) throws Exception;

    List<ServletMapping> listServletMappings(String contextName) throws Exception;

    List<FilterInfo> listFilters(String contextName) throws Exception;

    List<ApplicationSession> findSessions(SessionSearchInfo searchInfo, String contextName, boolean includeSessionSize)
            throws Exception;

    void removeSessionAttribute(String contextName, String sessionId, String attrName) throws Exception;

    /**
     * Takes a Summary and returns a Summary; calculatesize chooses whether sizes are computed.
     */
    Summary listContextJsps(String contextId, Summary summary, boolean calculatesize) throws Exception;

    List<ApplicationParam> getApplicationInitParams(String contextId) throws Exception;

    void discardWorkDir(String contextId) throws Exception;

    SourceListing getJspSource(String contextId, String jspUrlParam) throws Exception;

    /**
     * The only method here that declares no checked exception.
     */
    Summary recompileJsps(String contextId, Summary summary, List<String> jspNames);

    SourceListing getGeneratedServlet(String contextId, String jspUrl) throws Exception;

    List<ApplicationResource> getApplicationResources(String contextId) throws Exception;

    void expireSession(String contextName, String sessionID) throws Exception;

    void expireSessions(Map<String, String> sessionToContextMap) throws Exception;

    SessionStatistics getStatistics();

    ApplicationSession getSession(String contextName, String sid, boolean calcSize) throws Exception;

    List<Attribute> getApplicationAttributes(String contextName) throws Exception;

    SourceListing getWebXmlContent(String contextId) throws Exception;

    SourceListing getContextXmlContent(String contextId) throws Exception;

    void removeApplicationAttribute(String contextName, String attrName) throws Exception;
}
