/*
 * Turns a watch's property map into a JMX attribute-change watch on one web application's
 * statistics MBean. configureWatch builds an ObjectName in the Tomcat container's domain from the
 * context, host and engine properties, fills in defaults, and binds the watch to the MBean server
 * given at construction.
 */
package com.garletia.tcat.agent.alert;

import com.garletia.common.agent.watch.jmx.AttributeChangeNotificationWatch;
import com.garletia.common.agent.watch.jmx.AttributeChangeNotificationWatchBuilder;
import com.garletia.tcat.monitoring.tomcat.beans.ContainerWrapperBean;

import java.text.MessageFormat;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class WebappStatisticWatchBuilder extends AttributeChangeNotificationWatchBuilder {

  /**
   * Keys into the watch property map; only the context value is required, because it is
   * dereferenced without a null check.
   */
  public static final String WEBAPP_CONTEXT = "webapp.context";
  public static final String WEBAPP_HOST = "webapp.host";
  public static final String WEBAPP_ENGINE = "webapp.engine";
  
  public final static String WEBAPP_ATTRIBUTE = "webapp.attribute";

  private final ContainerWrapperBean containerWrapper;
  private final MBeanServer server;

  public WebappStatisticWatchBuilder(ContainerWrapperBean containerWrapper, MBeanServer mBeanServer) {
    this.containerWrapper = containerWrapper;
    this.server = mBeanServer;
  }

  protected AttributeChangeNotificationWatch configureWatch(Map<String, String> properties) throws MalformedObjectNameException {
    String contextPath = properties.get(WEBAPP_CONTEXT);
    String host = properties.get(WEBAPP_HOST);
    String engine = properties.get(WEBAPP_ENGINE);
    // A null or empty engine becomes "none"; host defaults to "localhost" only when null, so an
    // empty host stays empty.
    if (engine == null || "".equals(engine)) {
      engine = "none";
    }
    final String domain = containerWrapper.getTomcatContainer().getName();
    if (host == null) {
      host = "localhost";
    }
    final String nameString;
    // Example: domain Catalina, context /shop and no host or engine give
    // Catalina:j2eeType=Webapp,engine=none,host=localhost,name=/shop,J2EEApplication=none,J2EEServer=TcatServer;
    // "*" selects the aggregate name=All MBean instead.
    if (contextPath.equals("*")) {
      nameString =
        MessageFormat.format("{0}:j2eeType=Webapp,name=All,J2EEApplication=none,J2EEServer=TcatServer", domain);
    } else {
      nameString =
        MessageFormat.format(
          "{0}:j2eeType=Webapp,engine={1},host={2},name={3},J2EEApplication=none,J2EEServer=TcatServer", domain,
          engine, host, contextPath);
    }
    final ObjectName name = new ObjectName(nameString);
    final String attribute = properties.get(WEBAPP_ATTRIBUTE);
    AttributeChangeNotificationWatch watch = new AttributeChangeNotificationWatch(name, attribute);
    watch.setMBeanServer(server);
    return watch;
  }

}
