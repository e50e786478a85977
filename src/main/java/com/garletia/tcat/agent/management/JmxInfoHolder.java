/*
 * Keeps one JMX URL in a static field shared across the class; it is null until setJmxUrl is
 * called.
 */
package com.garletia.tcat.agent.management;

public class JmxInfoHolder {
  private static String jmxUrl;

  private JmxInfoHolder() {
  }

  public static String getJmxUrl() {
    return jmxUrl;
  }

  public static void setJmxUrl(String newJmxUrl) {
    jmxUrl = newJmxUrl;
  }
}
