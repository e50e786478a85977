package com.garletia.tcat.monitoring.tomcat;

import com.garletia.common.agent.util.Utils;
import com.garletia.tcat.monitoring.tomcat.model.jsp.Summary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.servlet.ServletConfig;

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
import org.apache.jasper.EmbeddedServletOptions;
import org.apache.jasper.JspCompilationContext;
import org.apache.jasper.Options;
import org.apache.jasper.compiler.Compiler;
import org.apache.jasper.compiler.JspRuntimeContext;
import org.apache.naming.resources.Resource;
import org.apache.naming.resources.ResourceAttributes;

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
        // The wrapper's parent is the agent's context, and that context's parent is the host. The
        // casts throw ClassCastException if the hierarchy differs.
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
        // A relative appBase is resolved against catalina.base, not the working directory. For
        // example, "webapps" under "/opt/tomcat" gives "/opt/tomcat/webapps".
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
        // For example, engine "Catalina" and host "localhost" give
        // catalina.base/conf/Catalina/localhost.
        return new File(new File(conf, engine.getName()), host.getName()).getAbsolutePath();
    }

    public Context findContext(String name)
    {
        // Null when the host has no child of that name.
        return (Context)host.findChild(name);
    }

    public List<Container> findContexts()
    {
        // A fixed-size view of the host's children, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(host.findChildren());
    }

    public void stop(String name) throws Exception
    {
        Context context = findContext(name);
        // An unknown name is ignored without error.
        if (context != null)
        {
            ((Lifecycle)context).stop();
        }
    }

    public void start(String name) throws Exception
    {
        Context context = findContext(name);
        // An unknown name is ignored without error.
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

        // Maps the context name to Tomcat's file base name. For example, "/shop/admin" gives
        // "shop#admin", and "" or "/" gives "ROOT".
        String baseName = name.startsWith("/") ? name.substring(1) : name;
        baseName = baseName.length() == 0 ? "ROOT" : baseName.replace('/', '#');
        // The context file goes first. A deletion that fails throws and leaves the later files in
        // place.
        delete(new File(getConfigBase(), baseName + ".xml"));
        delete(new File(getAppBase(), baseName + ".war"));
        // The expanded folder is deleted with everything in it.
        delete(new File(getAppBase(), baseName));
    }

    /**
     * Empties the work folder of a context, keeping the folder itself.
     */
    public void discardWorkDir(Context context) throws IOException
    {
        // Only a StandardContext exposes its work path. Other contexts, a null path or a missing
        // folder leave nothing done.
        if (context instanceof StandardContext && ((StandardContext)context).getWorkPath() != null)
        {
            File workDir = new File(((StandardContext)context).getWorkPath());
            if (workDir.isDirectory())
            {
                FileUtils.cleanDirectory(workDir);
            }
        }
    }

    /**
     * Lists the .jsp and .jspx files of a context with their encoding, last modification, size
     * (when calcSize) and state: compiled when the class in the work folder is at least as recent
     * as the JSP, else out of date. A JSP that failed in the given summary stays failed, with its
     * message, until it changes. The summary (a new one when null) is updated and returned.
     */
    public Summary listContextJsps(Context context, Summary summary, boolean calcSize) throws Exception
    {
        if (summary == null)
        {
            summary = new Summary();
        }
        DirContext resources = context.getResources();
        Options options = getJspOptions(context);
        List<String> names = new ArrayList<String>();
        // Starting at "/" makes every name an absolute resource path, such as "/index.jsp" or
        // "/WEB-INF/views/a.jspx".
        findJsps(resources, "/", names);

        // Sorted by path. Replacing the summary's map drops the items of JSPs that no longer
        // exist.
        Map<String, Summary.Item> items = new TreeMap<String, Summary.Item>();
        for (String name : names)
        {
            ResourceAttributes attributes = (ResourceAttributes)resources.getAttributes(name);
            Summary.Item item = summary.getItems().get(name);
            // A failure is kept only while the JSP's timestamp is unchanged. An edited JSP is
            // checked again.
            boolean failed = item != null && item.getState() == Summary.Item.STATE_FAILED
                    && item.getLastModified() == attributes.getLastModified();
            if (item == null)
            {
                item = new Summary.Item();
            }
            item.setName(name);
            item.setEncoding(getJspEncoding(resources, options, name));
            item.setLastModified(attributes.getLastModified());
            // Without calcSize, a reused item keeps the size it had before.
            if (calcSize)
            {
                item.setSize(attributes.getContentLength());
            }
            if (!failed)
            {
                // Only the class file name is asked of Jasper here; nothing is compiled.
                File classFile = new File(new JspCompilationContext(name, false, options,
                        context.getServletContext(), null, null).getClassFileName());
                // The >= means a class written in the same millisecond counts as compiled. With a
                // JSP at 1000, a class at 1000 is compiled and a class at 999 is out of date.
                item.setState(classFile.exists() && classFile.lastModified() >= item.getLastModified()
                        ? Summary.Item.STATE_COMPILED : Summary.Item.STATE_OUT_OF_DATE);
                item.setFailureMessage(null);
            }
            items.put(name, item);
        }
        summary.setItems(items);
        return summary;
    }

    /**
     * Compiles the named JSPs of a context (all of them when jspNames is null) that are out of
     * date, in the context's class loader, and records in the summary (a new one when null) which
     * ones compiled and which failed, with the compiler's message. Names that are not JSPs of the
     * context are skipped.
     */
    public Summary recompileJsps(Context context, Summary summary, List<String> jspNames)
    {
        if (summary == null)
        {
            summary = new Summary();
        }
        Thread thread = Thread.currentThread();
        ClassLoader previousLoader = thread.getContextClassLoader();
        JspRuntimeContext runtimeContext = null;
        try
        {
            // Refreshes the items first so that each name can be looked up and failed JSPs that
            // changed are reset. Sizes are not recalculated.
            summary = listContextJsps(context, summary, false);
            if (jspNames == null)
            {
                jspNames = new ArrayList<String>(summary.getItems().keySet());
            }
            // Jasper runs with the application's class loader. The previous loader is restored in
            // finally.
            thread.setContextClassLoader(context.getLoader().getClassLoader());
            Options options = getJspOptions(context);
            // One runtime context is shared by all compilations and destroyed in finally.
            runtimeContext = new JspRuntimeContext(context.getServletContext(), options);
            for (String name : jspNames)
            {
                Summary.Item item = summary.getItems().get(name);
                if (item == null)
                {
                    logger.warn("Not compiling " + name + ": not a JSP of context '"
                            + context.getName() + "'");
                    continue;
                }
                compileJsp(context, options, runtimeContext, item);
            }
        }
        catch (Exception e)
        {
            // Any exception stops the remaining compilations. The summary holds what was done so
            // far, or the initial one if listing failed.
            logger.error("Could not compile the JSPs of context '" + context.getName() + "'", e);
        }
        finally
        {
            if (runtimeContext != null)
            {
                runtimeContext.destroy();
            }
            // Restored even on failure, so the calling thread does not keep the application's
            // loader.
            thread.setContextClassLoader(previousLoader);
        }
        return summary;
    }

    /**
     * @return the path of the servlet source that Jasper generates for a JSP of the context.
     */
    public String getServletFileNameForJsp(Context context, String jspName) throws Exception
    {
        return new JspCompilationContext(jspName, false, getJspOptions(context),
                context.getServletContext(), null, null).getServletJavaFileName();
    }

    private static void compileJsp(Context context, Options options, JspRuntimeContext runtimeContext,
            Summary.Item item)
    {
        JspCompilationContext compilationContext = new JspCompilationContext(item.getName(), false,
                options, context.getServletContext(), null, runtimeContext);
        try
        {
            Compiler compiler = compilationContext.createCompiler();
            // Only an out-of-date JSP is compiled. One that is up to date is still marked
            // compiled.
            if (compiler.isOutDated())
            {
                compiler.removeGeneratedFiles();
                compiler.compile();
            }
            item.setState(Summary.Item.STATE_COMPILED);
            item.setFailureMessage(null);
        }
        catch (Exception e)
        {
            logger.debug("Could not compile " + item.getName(), e);
            item.setState(Summary.Item.STATE_FAILED);
            // Falls back to toString, so a failed item always carries a message.
            item.setFailureMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * @return the options of the context's "jsp" servlet, as Jasper reads them.
     */
    private static Options getJspOptions(Context context)
    {
        // Throws IllegalStateException when the context has no "jsp" servlet. Listing propagates
        // it, while recompiling logs it.
        ServletConfig jspConfig = (ServletConfig)context.findChild("jsp");
        if (jspConfig == null)
        {
            throw new IllegalStateException("Context '" + context.getName() + "' has no jsp servlet");
        }
        return new EmbeddedServletOptions(jspConfig, context.getServletContext());
    }

    /**
     * Adds the paths of the .jsp and .jspx files under a folder of the resources to the list.
     */
    private static void findJsps(DirContext resources, String folder, List<String> names)
            throws NamingException
    {
        NamingEnumeration<NameClassPair> children = resources.list(folder);
        while (children.hasMore())
        {
            // The folder always ends in "/", so "/" plus "WEB-INF" gives "/WEB-INF", which
            // recurses as "/WEB-INF/".
            String name = folder + children.next().getName();
            if (((ResourceAttributes)resources.getAttributes(name)).isCollection())
            {
                findJsps(resources, name + "/", names);
            }
            else if (name.endsWith(".jsp") || name.endsWith(".jspx"))
            {
                names.add(name);
            }
        }
    }

    /**
     * @return the page encoding that web.xml gives the JSP, else the one its page directive declares.
     */
    private static String getJspEncoding(DirContext resources, Options options, String name) throws Exception
    {
        // A web.xml page encoding wins. An empty one counts as unset.
        String encoding = options.getJspConfig().findJspProperty(name).getPageEncoding();
        if (encoding == null || encoding.length() == 0)
        {
            encoding = Utils.getJSPEncoding(((Resource)resources.lookup(name)).streamContent());
        }
        return encoding;
    }

    private static void delete(File file) throws IOException
    {
        if (file.exists())
        {
            logger.info("Deleting " + file.getAbsolutePath());
            // Deletes folders recursively and throws IOException if it cannot.
            FileUtils.forceDelete(file);
        }
    }
}
