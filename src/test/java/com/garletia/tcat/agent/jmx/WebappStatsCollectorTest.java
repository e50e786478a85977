/*
 * Drives WebappStatsCollector against a real Tomcat tree with two contexts, /shop and /blog, and
 * reads back the per-interval values it writes to a StatsDataStore. A second test checks that an
 * SLA watch, built on the same container wrapper, reports a change in the collected request count.
 * shopServlet builds the tree and wires the collector, and traffic sets a servlet's cumulative
 * counters and then runs one collection. JUnit makes a new instance for each test, so the store
 * and the collector start empty every time.
 */
package com.garletia.tcat.agent.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garletia.common.agent.stats.model.StatsDataStore;
import com.garletia.common.agent.stats.providers.ChartDatasetProvider;
import com.garletia.tcat.TomcatTree;
import com.garletia.tcat.agent.alert.TcatSLAServiceImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.management.AttributeChangeNotification;

import org.apache.catalina.core.StandardWrapper;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.junit.Test;

public class WebappStatsCollectorTest {
    private final StatsDataStore store = new StatsDataStore();
    private final WebappStatsCollector collector = new WebappStatsCollector();
    private TomcatTree tree;

    /**
     * Must run before traffic, because collect reads the wrapper bean and store set here. Returns
     * the "main" servlet of /shop; /blog gets no traffic at all.
     */
    private StandardWrapper shopServlet(String engine) {
        tree = new TomcatTree(engine);
        StandardWrapper shop = TomcatTree.main(tree.context("/shop"));
        tree.context("/blog");
        collector.setContainerWrapper(tree.bean);
        collector.setStatsDataStore(store);
        return shop;
    }

    /**
     * The values set are cumulative totals, as Tomcat keeps them, and the collector is expected to
     * turn them into deltas since the previous collect.
     */
    private void traffic(StandardWrapper servlet, int requests, long time) throws Exception {
        servlet.setRequestCount(requests);
        servlet.setProcessingTime(time);
        collector.collect();
    }

    @Test
    public void collectRecordsIntervalDeltasPerApplication() throws Exception {
        StandardWrapper shop = shopServlet("Collect");
        traffic(shop, 4, 40);
        assertEquals(4, store.getLastValueForStat("app.requests./shop"));
        // The average is the interval's processing time over its requests: 40 / 4 = 10.
        assertEquals(10, store.getLastValueForStat("app.avg_proc_time./shop"));
        // /blog had no requests and is expected to report 0.
        assertEquals(0, store.getLastValueForStat("app.avg_proc_time./blog"));
        traffic(shop, 10, 160);
        // Deltas from the first collection: 10 - 4 = 6 requests, and (160 - 40) / 6 = 20 as the
        // average.
        assertEquals(6, store.getLastValueForStat("app.requests./shop"));
        assertEquals(20, store.getLastValueForStat("app.avg_proc_time./shop"));
        // "All" sums every application; /blog adds 0, so it equals the 6 of /shop.
        assertEquals(6, store.getLastValueForStat("app.requests.All"));
        // The total drops from 10 to 2, and the new total 2 is expected as the interval's count
        // rather than a negative delta of -8.
        traffic(shop, 2, 10); // reloaded: the counters start from zero again
        assertEquals(2, store.getLastValueForStat("app.requests./shop"));

        ChartDatasetProvider charts = new ChartDatasetProvider();
        charts.setStatsDataStore(store);
        // The "app.requests" dataset is expected to hold one series per context plus the "All"
        // total.
        DefaultTableXYDataset dataset = charts.getDataset("app.requests", null);
        HashSet<Comparable<?>> series = new HashSet<Comparable<?>>();
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            series.add(dataset.getSeriesKey(i));
        }
        assertEquals(new HashSet<Object>(Arrays.asList(
                "app.requests./shop", "app.requests./blog", "app.requests.All")), series);
    }

    @Test
    public void slaWatchReportsChangeOfCollectedRequestCount() throws Exception {
        StandardWrapper shop = shopServlet("Sla");
        TcatSLAServiceImpl sla = new TcatSLAServiceImpl();
        sla.setContainerWrapper(tree.bean);
        sla.setMBeanServerFactory(new TcatMBeanServerFactory());
        sla.initialize();
        Map<String, String> props = new HashMap<String, String>();
        props.put("webapp.context", "/shop");
        props.put("webapp.attribute", "requestCountThisInterval");
        // An unknown watch type is rejected when the watch is added.
        assertThrows(IllegalArgumentException.class, () -> sla.addWatch("WEBAPP_UNKNOWN", props));

        // The first collection records 3 requests, and the watch added after it takes 3 as its
        // baseline, so the first check reports nothing.
        traffic(shop, 3, 30);
        sla.addWatch("WEBAPP_REQUEST_COUNT", props);
        assertTrue(sla.checkWatches().isEmpty());
        // The second collection gives 8 - 3 = 5 requests this interval, so one change from 3 to 5
        // is expected.
        traffic(shop, 8, 80);
        List<AttributeChangeNotification> changes = sla.checkWatches();
        assertEquals(1, changes.size());
        assertEquals(3L, changes.get(0).getOldValue());
        assertEquals(5L, changes.get(0).getNewValue());
    }
}
