/*
 * Supplies the MBean server of Tomcat's modeler Registry, so the agent works against the same
 * server that Tomcat's own components register in.
 */
package com.garletia.tcat.agent.jmx;

import com.garletia.common.agent.jmx.MBeanServerFactory;

import javax.management.MBeanServer;

import org.apache.tomcat.util.modeler.Registry;

public class TcatMBeanServerFactory extends MBeanServerFactory {

  protected synchronized MBeanServer createMBeanServer() {
    final Registry registry = Registry.getRegistry(null, null);
    return registry.getMBeanServer();
  }

}
