/*
 * Starts a real /shop context in a temporary doc base, then checks that ContextServiceImpl stops
 * and starts it by path and reports its availability, including for a path that has no context.
 */
package com.garletia.tcat.monitoring.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garletia.tcat.TomcatTree;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.loader.WebappLoader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContextServiceImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void stopsAndStartsContext() throws Exception {
        TomcatTree tree = new TomcatTree("Ctx");
        final StandardContext shop = tree.context("/shop");
        shop.setDocBase(tmp.newFolder("shop").getAbsolutePath());
        // stands in for ContextConfig, which would read web.xml
        shop.addLifecycleListener(event -> {
            if (Lifecycle.START_EVENT.equals(event.getType())) {
                // StandardContext marks itself unavailable after start unless configured is set
                // during the start event.
                shop.setConfigured(true);
            }
        });
        WebappLoader loader = new WebappLoader(getClass().getClassLoader());
        shop.setLoader(loader);
        shop.start();
        ContextServiceImpl contexts = new ContextServiceImpl();
        contexts.setContainerWrapper(tree.bean);
        assertTrue(contexts.isAvailable("/shop"));

        // Stop takes "#shop" and start takes "/shop"; both forms name the same context.
        contexts.stop("#shop");
        assertFalse(contexts.isAvailable("/shop"));
        contexts.start("/shop");
        assertTrue(contexts.isAvailable("/shop"));
        assertFalse(contexts.isAvailable("/none"));
        // Stops the context this test started itself.
        shop.stop();
    }
}
