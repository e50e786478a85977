package com.garletia.tcat.monitoring.tomcat;

import com.garletia.tcat.monitoring.tomcat.model.jsp.Summary;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.Server;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Access to the Tomcat host the agent is deployed in and to its contexts.
 */
public class TomcatContainer
{
    private static final Log logger = LogFactory.getLog(TomcatContainer.class);

    private final Host host;
    private final Engine engine;

    /**
     * @param wrapper the wrapper of the agent servlet, whose context is deployed in the host.
     */
    public TomcatContainer(Wrapper wrapper)
    {
        host = (Host)wrapper.getParent().getParent();
        engine = (Engine)host.getParent();
    }

    /**
     * @return the engine name, which is also the JMX domain.
     */
    public String getName()
    {
        return engine.getName();
    }

    public Server getServer()
    {
        return engine.getService().getServer();
    }

    /**
     * @return the absolute path of the host's appBase.
     */
    public String getAppBase()
    {
        File appBase = new File(host.getAppBase());
        if (!appBase.isAbsolute())
        {
            appBase = new File(System.getProperty("catalina.base"), host.getAppBase());
        }
        return appBase.getAbsolutePath();
    }

    /**
     * @return the folder of the context files: catalina.base/conf/engine/host.
     */
    public String getConfigBase()
    {
        File conf = new File(System.getProperty("catalina.base"), "conf");
        return new File(new File(conf, engine.getName()), host.getName()).getAbsolutePath();
    }

    public Context findContext(String name)
    {
        return (Context)host.findChild(name);
    }

    public List<Container> findContexts()
    {
        return Arrays.asList(host.findChildren());
    }

    public void stop(String name) throws Exception
    {
        Context context = findContext(name);
        if (context != null)
        {
            ((Lifecycle)context).stop();
        }
    }

    public void start(String name) throws Exception
    {
        Context context = findContext(name);
        if (context != null)
        {
            ((Lifecycle)context).start();
        }
    }

    /**
     * Undeploys a context: stops it, removes it from the host and deletes its war, its expanded
     * folder and its context file so that it is not deployed again.
     */
    public void remove(String name) throws Exception
    {
        Context context = findContext(name);
        if (context == null)
        {
            return;
        }
        ((Lifecycle)context).stop();
        host.removeChild(context);

        String baseName = name.startsWith("/") ? name.substring(1) : name;
        baseName = baseName.length() == 0 ? "ROOT" : baseName.replace('/', '#');
        delete(new File(getConfigBase(), baseName + ".xml"));
        delete(new File(getAppBase(), baseName + ".war"));
        delete(new File(getAppBase(), baseName));
    }

    /**
     * Empties the work folder of a context, keeping the folder itself.
     */
    public void discardWorkDir(Context context) throws IOException
    {
        if (context instanceof StandardContext && ((StandardContext)context).getWorkPath() != null)
        {
            File workDir = new File(((StandardContext)context).getWorkPath());
            if (workDir.isDirectory())
            {
                FileUtils.cleanDirectory(workDir);
            }
        }
    }

    public Summary listContextJsps(Context context, Summary summary, boolean calcSize) throws Exception
    {
        throw new UnsupportedOperationException("JSP support is not implemented yet");
    }

    public Summary recompileJsps(Context context, Summary summary, List<String> jspNames)
    {
        throw new UnsupportedOperationException("JSP support is not implemented yet");
    }

    public String getServletFileNameForJsp(Context context, String jspName) throws Exception
    {
        throw new UnsupportedOperationException("JSP support is not implemented yet");
    }

    private static void delete(File file) throws IOException
    {
        if (file.exists())
        {
            logger.info("Deleting " + file.getAbsolutePath());
            FileUtils.forceDelete(file);
        }
    }
}
