/*
 * Writes three JSPs into a temporary doc base: index.jsp in ISO-8859-1, sub/utf.jsp declaring
 * UTF-8 as its page encoding, and bad.jsp with a Java syntax error. The test follows their states
 * from out of date before any compile, through recompilation where two compile and one fails, to
 * the generated servlet source, and back to out of date after the work directory is discarded. The
 * service reaches the context only through a ContainerWrapperBean set from the context's JSP
 * wrapper.
 */
package com.garletia.tcat.monitoring.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garletia.tcat.monitoring.impl.ApplicationsServiceImpl;
import com.garletia.tcat.monitoring.tomcat.beans.ContainerWrapperBean;
import com.garletia.tcat.monitoring.tomcat.model.jsp.SourceListing;
import com.garletia.tcat.monitoring.tomcat.model.jsp.Summary;

import java.io.File;
import java.util.Map;

import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.core.StandardHost;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Lists, compiles and discards the JSPs of a real (unstarted engine, started context) Tomcat 6
 * context through ApplicationsServiceImpl and TomcatContainer. The context is not stopped: on
 * JDK 17 the class loader's leak checks fail on stop without --add-opens, and it runs no thread.
 */
public class TomcatContainerJspTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandardContext context;
    private ApplicationsServiceImpl service;

    @Before
    public void startContext() throws Exception
    {
        File docBase = tmp.newFolder("app");
        // "<%= 1 + 1 %>" is 12 single-byte characters, the size expected for index.jsp later.
        FileUtils.write(new File(docBase, "index.jsp"), "<%= 1 + 1 %>", "ISO-8859-1");
        FileUtils.write(new File(docBase, "sub/utf.jsp"),
                "<%@ page pageEncoding=\"UTF-8\" %>\u00e9t\u00e9 <%= \"\u00e9\" %>", "UTF-8");
        FileUtils.write(new File(docBase, "bad.jsp"), "<% int x = ; %>", "ISO-8859-1");

        StandardEngine engine = new StandardEngine();
        engine.setName("Catalina");
        StandardHost host = new StandardHost();
        host.setName("localhost");
        host.setAppBase(tmp.getRoot().getAbsolutePath());
        engine.addChild(host);
        context = new StandardContext();
        context.setPath("/app");
        context.setDocBase(docBase.getAbsolutePath());
        // An explicit work directory keeps generated servlets inside the temporary folder, which
        // discardWorkDir then clears.
        context.setWorkDir(tmp.newFolder("work").getAbsolutePath());
        context.setUseNaming(false);
        // With these two settings, start sets up neither JNDI naming nor TLD processing.
        context.setProcessTlds(false);
        // no ContextConfig: there is no web.xml to read
        context.addLifecycleListener(event -> context.setConfigured(true));
        Wrapper jsp = context.createWrapper();
        jsp.setName("jsp");
        jsp.setServletClass("org.apache.jasper.servlet.JspServlet");
        context.addChild(jsp);
        host.addChild(context);
        context.start();

        ContainerWrapperBean containerWrapper = new ContainerWrapperBean();
        // The bean works from this wrapper upward to the context and host.
        containerWrapper.setWrapper(jsp);
        service = new ApplicationsServiceImpl();
        service.setContainerWrapper(containerWrapper);
    }

    @Test
    public void listsCompilesAndDiscardsJsps() throws Exception
    {
        Map<String, Summary.Item> items = service.listContextJsps("/app", null, true).getItems();
        // Keys come sorted by path, and the encoding comes from the page directive when there is
        // one, otherwise ISO-8859-1.
        assertEquals("[/bad.jsp, /index.jsp, /sub/utf.jsp]", items.keySet().toString());
        assertEquals("UTF-8", items.get("/sub/utf.jsp").getEncoding());
        assertEquals("ISO-8859-1", items.get("/index.jsp").getEncoding());
        assertEquals(12, items.get("/index.jsp").getSize());
        assertOutOfDate(items, "/index.jsp", "/sub/utf.jsp", "/bad.jsp");

        Summary summary = service.recompileJsps("/app", null, null);
        assertCompiledAndFailed(summary.getItems());
        // the failure is kept while bad.jsp does not change
        assertCompiledAndFailed(service.listContextJsps("/app", summary, false).getItems());

        // Jasper names the generated class after the file, so sub/utf.jsp gives utf_jsp.
        SourceListing servlet = service.getGeneratedServlet("/app", "/sub/utf.jsp");
        assertNotNull(servlet.getContent());
        assertTrue(servlet.getContent().contains("class utf_jsp"));
        assertTrue(new File(servlet.getAbsoluteFileName()).getPath().endsWith(".java"));

        service.discardWorkDir("/app");
        // With the work directory gone and no summary passed, every JSP is out of date again.
        assertOutOfDate(service.listContextJsps("/app", null, false).getItems(),
                "/index.jsp", "/sub/utf.jsp", "/bad.jsp");
    }

    private static void assertCompiledAndFailed(Map<String, Summary.Item> items)
    {
        assertEquals(Summary.Item.STATE_COMPILED, items.get("/index.jsp").getState());
        assertEquals(Summary.Item.STATE_COMPILED, items.get("/sub/utf.jsp").getState());
        Summary.Item bad = items.get("/bad.jsp");
        assertEquals(Summary.Item.STATE_FAILED, bad.getState());
        // The failure message is expected to name the JSP that failed.
        assertTrue(bad.getFailureMessage(), bad.getFailureMessage().contains("bad.jsp"));
    }

    private static void assertOutOfDate(Map<String, Summary.Item> items, String... names)
    {
        for (String name : names)
        {
            // The JSP name is the assertion message, so a failure says which JSP was in the wrong
            // state.
            assertEquals(name, Summary.Item.STATE_OUT_OF_DATE, items.get(name).getState());
        }
    }
}
