package com.garletia.tcat;

import com.garletia.tcat.monitoring.tomcat.beans.ContainerWrapperBean;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.core.StandardService;
import org.apache.catalina.core.StandardWrapper;
import org.apache.catalina.session.StandardManager;

/** A real Tomcat 6 tree: server, service, engine, host "localhost" and contexts with one servlet each. */
public class TomcatTree {
    /**
     * The engine, host and context are never started, so tests read the tree's configuration and
     * counters directly.
     */
    public final StandardServer server = new StandardServer();
    public final StandardService service = new StandardService();
    public final StandardEngine engine = new StandardEngine();
    public final StandardHost host = new StandardHost();
    /** Set from the wrapper of the first context, as the agent servlet does. */
    public final ContainerWrapperBean bean = new ContainerWrapperBean();

    public TomcatTree(String engineName) {
        engine.setName(engineName);
        host.setName("localhost");
        host.setAppBase("webapps");
        engine.addChild(host);
        engine.setDefaultHost("localhost");
        service.setContainer(engine);
        server.addService(service);
    }

    /** Adds a context with a manager and a servlet "main" mapped to "/main/*". */
    public StandardContext context(String path) {
        StandardContext ctx = new StandardContext();
        ctx.setPath(path);
        // The root path "" gets docBase "ROOT"; "/shop" gets "shop".
        ctx.setDocBase(path.length() == 0 ? "ROOT" : path.substring(1));
        ctx.setManager(new StandardManager());
        host.addChild(ctx);
        StandardWrapper w = new StandardWrapper();
        w.setName("main");
        w.setServletClass("app.MainServlet");
        ctx.addChild(w);
        ctx.addServletMapping("/main/*", "main");
        // Only the first context sets the bean's wrapper, so which context is added first decides
        // the wrapper the services start from.
        if (bean.getTomcatContainer() == null) {
            bean.setWrapper(w);
        }
        return ctx;
    }

    public static StandardWrapper main(StandardContext ctx) {
        // The cast holds for contexts made by context(), which always add a StandardWrapper named
        // "main".
        return (StandardWrapper) ctx.findChild("main");
    }
}
