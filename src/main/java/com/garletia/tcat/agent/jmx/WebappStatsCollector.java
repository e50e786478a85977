/*
 * A daemon Timer calls collect once per interval. collect reads the cumulative counters of every
 * Tomcat context, sums them into a total, and passes each cumulative array to record. record diffs
 * the array against the previous one kept in lastTotals, writes the deltas to the data store, and
 * sets them on an MBean that is registered the first time its ObjectName is seen. It keeps those
 * MBeans in mbeans so stop can unregister them. collect and stop share the object's lock, so stop
 * cannot clear the maps in the middle of a collection.
 */
package com.garletia.tcat.agent.jmx;

import com.garletia.common.agent.stats.model.StatsDataStore;
import com.garletia.tcat.monitoring.tomcat.TomcatContainer;
import com.garletia.tcat.monitoring.tomcat.beans.ContainerWrapperBean;
import com.garletia.tcat.monitoring.tomcat.model.Application;
import com.garletia.tcat.monitoring.tomcat.tools.ApplicationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.ObjectName;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tomcat.util.modeler.Registry;

/**
 * Each interval, takes the requests, errors and processing time of every web application, and of
 * all of them together, since the last interval. It records them in the StatsDataStore as
 * app.requests.NAME, app.errors.NAME and app.avg_proc_time.NAME, and sets them on a WebappStats
 * MBean under the name WebappStatisticWatchBuilder watches (name=All for the total).
 */
public class WebappStatsCollector {

  private static final String ALL = "All";

  protected final Log logger = LogFactory.getLog(getClass());

  private ContainerWrapperBean containerWrapper;
  private StatsDataStore statsDataStore;
  /**
   * Milliseconds. This is both the timer period and the divisor for the per-second rate, so set it
   * before start.
   */
  private long interval = 60000;
  private Timer timer;
  /**
   * Last cumulative {requests, errors, processing time} per application name, including All.
   */
  private final Map<String, long[]> lastTotals = new HashMap<String, long[]>();
  private final Map<ObjectName, WebappStats> mbeans = new HashMap<ObjectName, WebappStats>();

  public void start() {
    timer = new Timer("tcat-webapp-stats", true);
    // The first run waits one interval; lastTotals is still empty then, so its deltas are the full
    // cumulative counts.
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        try {
          collect();
        } catch (Exception e) {
          // Only logged, so one failed collection does not stop later runs.
          logger.warn("Could not collect the web application statistics", e);
        }
      }
    }, interval, interval);
  }

  public synchronized void stop() {
    timer.cancel();
    for (ObjectName name : mbeans.keySet()) {
      Registry.getRegistry(null, null).unregisterComponent(name);
    }
    mbeans.clear();
  }

  synchronized void collect() throws Exception {
    TomcatContainer tomcat = containerWrapper.getTomcatContainer();
    if (tomcat == null) {
      // the agent servlet has not started yet
      return;
    }
    long now = System.currentTimeMillis();
    // Indices 0, 1 and 2 hold requests, errors and processing time, matching totals below.
    long[] all = new long[3];
    for (Container container : tomcat.findContexts()) {
      Application app = ApplicationUtils.getApplication((Context) container, containerWrapper.getResourceResolver(), false);
      long[] totals = { app.getRequestCount(), app.getErrorCount(), app.getProcessingTime() };
      for (int i = 0; i < all.length; i++) {
        all[i] += totals[i];
      }
      record(app.getName(), totals, now, new ObjectName(tomcat.getName() + ":j2eeType=Webapp,engine=none,host="
        + container.getParent().getName() + ",name=" + app.getName() + ",J2EEApplication=none,J2EEServer=TcatServer"));
    }
    // The total is recorded after the loop, once every context has been summed, and is diffed like
    // any application under the key All.
    record(ALL, all, now,
      new ObjectName(tomcat.getName() + ":j2eeType=Webapp,name=All,J2EEApplication=none,J2EEServer=TcatServer"));
  }

  private void record(String name, long[] totals, long time, ObjectName objectName) throws Exception {
    // put stores the new totals and returns the previous ones in a single step.
    long[] last = lastTotals.put(name, totals);
    long[] delta = new long[totals.length];
    for (int i = 0; i < totals.length; i++) {
      // counters start again from zero when an application is reloaded
      delta[i] = last == null || totals[i] < last[i] ? totals[i] : totals[i] - last[i];
    }
    // Example: 10 requests taking 250 ms in total give 25; zero requests give 0 instead of
    // dividing by zero; the division truncates.
    long avgProcTime = delta[0] == 0 ? 0 : delta[2] / delta[0];
    statsDataStore.addValue("app.requests." + name, time, delta[0]);
    statsDataStore.addValue("app.errors." + name, time, delta[1]);
    statsDataStore.addValue("app.avg_proc_time." + name, time, avgProcTime);

    WebappStats stats = mbeans.get(objectName);
    if (stats == null) {
      stats = new WebappStats();
      // Registered once per ObjectName and reused every interval after that.
      Registry.getRegistry(null, null).registerComponent(stats, objectName, null);
      mbeans.put(objectName, stats);
    }
    stats.setRequestCountThisInterval(delta[0]);
    stats.setErrorCountThisInterval(delta[1]);
    stats.setAverageProcessingTimeThisInterval(avgProcTime);
    // Requests per second: 120 requests over the default 60000 ms interval give 2.0.
    stats.setAverageRequestsThisInterval(delta[0] * 1000.0 / interval);
  }

  public void setContainerWrapper(ContainerWrapperBean containerWrapper) {
    this.containerWrapper = containerWrapper;
  }

  public void setStatsDataStore(StatsDataStore statsDataStore) {
    this.statsDataStore = statsDataStore;
  }

  public void setInterval(long interval) {
    this.interval = interval;
  }

}
