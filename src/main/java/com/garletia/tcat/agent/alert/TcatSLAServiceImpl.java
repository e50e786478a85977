/*
 * Extends the default SLA service so the three canned web-application alerts all resolve through
 * one WebappStatisticWatchBuilder, built from the injected container wrapper and the inherited
 * MBean server.
 */
package com.garletia.tcat.agent.alert;

import com.garletia.common.agent.alert.DefaultSLAServiceImpl;
import com.garletia.tcat.monitoring.tomcat.beans.ContainerWrapperBean;

public class TcatSLAServiceImpl extends DefaultSLAServiceImpl {

  /**
   * Injected through the setter, and it must be set before initialize(), because the builder keeps
   * whatever value it receives at that moment.
   */
  private ContainerWrapperBean containerWrapper;
  
  @Override
  public void initialize() {
    // Canned Alerts
    WebappStatisticWatchBuilder attributeBuilder = new WebappStatisticWatchBuilder(containerWrapper, getMBeanServer());
    // One builder instance serves all three keys; its configureWatch takes the attribute name from
    // the watch properties, not from these keys.
    registerWatchBuilder( TcatCannedAlerts.CANNED_ALERT_WEBAPP_AVERAGE_PROCESSING_TIME, attributeBuilder );
    registerWatchBuilder( TcatCannedAlerts.CANNED_ALERT_WEBAPP_REQUEST_COUNT, attributeBuilder );
    registerWatchBuilder( TcatCannedAlerts.CANNED_ALERT_WEBAPP_ERROR_COUNT, attributeBuilder );
  }

  public void setContainerWrapper(ContainerWrapperBean containerWrapper) {
    this.containerWrapper = containerWrapper;
  }

  public ContainerWrapperBean getContainerWrapper() {
    return containerWrapper;
  }

}
