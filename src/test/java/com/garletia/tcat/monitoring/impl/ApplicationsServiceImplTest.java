/*
 * Exercises ApplicationsServiceImpl over a tree with a "/shop" context and a root context "",
 * reached through the wrapper bean the tree sets from its first context. The tests cover listing
 * applications, servlets and application attributes, then finding and expiring sessions, then the
 * bounds and attribute-name rules of session search. Fields are rebuilt for each test, so sessions
 * made in one test never reach another.
 */
package com.garletia.tcat.monitoring.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garletia.common.agent.stats.model.StatsDataStore;
import com.garletia.tcat.TomcatTree;
import com.garletia.tcat.monitoring.tomcat.model.Application;
import com.garletia.tcat.monitoring.tomcat.model.ApplicationSession;
import com.garletia.tcat.monitoring.tomcat.model.Attribute;
import com.garletia.tcat.monitoring.tomcat.model.ServletInfo;
import com.garletia.tcat.monitoring.tomcat.model.SessionSearchInfo;

import java.util.Collections;
import java.util.List;

import org.apache.catalina.Session;
import org.apache.catalina.core.StandardContext;
import org.junit.Test;

public class ApplicationsServiceImplTest {
    private final TomcatTree tree = new TomcatTree("Apps");
    /**
     * /shop is added first, so the bean's wrapper comes from its servlet.
     */
    private final StandardContext shop = tree.context("/shop");
    private final StandardContext root = tree.context("");
    private final ApplicationsServiceImpl apps = new ApplicationsServiceImpl();

    {
        // Field initializers run first in declaration order, so tree.bean already holds a wrapper
        // here.
        apps.setContainerWrapper(tree.bean);
    }

    @Test
    public void listsApplicationsAndServlets() throws Exception {
        TomcatTree.main(shop).setRequestCount(4);
        StatsDataStore store = new StatsDataStore();
        // Seeds the average time directly in the store, with no collector; the service is expected
        // to read it back as 7.
        store.addValue("app.avg_proc_time./shop", 1L, 7L);
        apps.setStatsDataStore(store);

        assertEquals(2, apps.findAll(false).size());
        // The root context, path "", is reported under the name "/".
        assertEquals("/", apps.getApplication("/", false, false).getName());
        // "#shop" is accepted as another way to write "/shop".
        Application app = apps.getApplication("#shop", true, false);
        assertEquals("/shop", app.getName());
        assertEquals(1, app.getServletCount());
        assertEquals(4, app.getRequestCount());
        assertEquals(7, app.getAvgTime());

        List<ServletInfo> servlets = apps.listServlets("/shop");
        assertEquals(1, servlets.size());
        assertEquals("main", servlets.get(0).getServletName());
        assertEquals(Collections.singletonList("/main/*"), servlets.get(0).getMappings());

        shop.getServletContext().setAttribute("lock", new Object());
        shop.getServletContext().setAttribute("visits", "12");
        // A String attribute is expected to report its class name and a size above zero.
        Attribute visits = attribute(apps.getApplicationAttributes("/shop"), "visits");
        assertEquals("java.lang.String", visits.getType());
        assertTrue(visits.getSize() > 0);
        apps.removeApplicationAttribute("/shop", "visits");
        assertNull(attribute(apps.getApplicationAttributes("/shop"), "visits"));
    }

    /**
     * Linear search by name that returns null when nothing matches, which the removal check relies
     * on.
     */
    private static Attribute attribute(List<Attribute> attributes, String name) {
        for (Attribute attribute : attributes) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    @Test
    public void findsAndExpiresSessions() throws Exception {
        Session inShop = shop.getManager().createSession(null);
        Session inRoot = root.getManager().createSession(null);
        SessionSearchInfo search = new SessionSearchInfo();
        search.setApply(true);
        // A regex made from the first 8 characters of the root session's id; searching only "/"
        // keeps the /shop session out, so exactly one is found.
        search.setSessionId(inRoot.getId().substring(0, 8) + ".*");
        List<ApplicationSession> found = apps.findSessions(search, "/", false);
        assertEquals(1, found.size());
        assertEquals("/", found.get(0).getApplicationName());
        // "[" is not a valid regex, and the search is expected to return an empty list rather than
        // throw.
        search.setSessionId("[");
        assertTrue(apps.findSessions(search, "/", false).isEmpty());

        // Statistics span both contexts, so 2 sessions are active; one is expired by id and one
        // through a map of id to context path, and both count as expired.
        assertEquals(2, apps.getStatistics().getActiveSessions());
        apps.expireSession("/shop", inShop.getId());
        apps.expireSessions(Collections.singletonMap(inRoot.getId(), "/"));
        assertNull(shop.getManager().findSession(inShop.getId()));
        assertNull(root.getManager().findSession(inRoot.getId()));
        assertEquals(0, apps.getStatistics().getActiveSessions());
        assertEquals(2, apps.getStatistics().getExpiredSessions());
    }

    @Test
    public void searchBoundsAreSecondsAndAttributeNamesMustAllMatch() throws Exception {
        Session session = shop.getManager().createSession(null);
        // Backdates the session by 10 seconds, so upper bounds of 20 seconds include it.
        session.setCreationTime(System.currentTimeMillis() - 10000);
        session.getSession().setAttribute("cart", "3 items");
        SessionSearchInfo search = new SessionSearchInfo();
        search.setAgeTo("20");
        search.setIdleTimeTo("20");
        search.setAttrName("ca.*");
        assertEquals(1, apps.findSessions(search, "/shop", false).size());
        // Every comma-separated name pattern must match an attribute; there is no "user"
        // attribute, so nothing is found.
        search.setAttrName("ca.*,user");
        assertTrue(apps.findSessions(search, "/shop", false).isEmpty());

        search = new SessionSearchInfo();
        // A lower bound of 20 seconds excludes the session, first by age and then by idle time.
        search.setAgeFrom("20");
        assertTrue(apps.findSessions(search, "/shop", false).isEmpty());
        search = new SessionSearchInfo();
        search.setIdleTimeFrom("20");
        assertTrue(apps.findSessions(search, "/shop", false).isEmpty());
    }
}
