/*
 * Service type reported by AgentServlet, and the manager prefix that ManagerServlet strips from
 * servlet paths.
 */
package com.garletia.tcat.agent.web;

public class Constants {

  public static final String SERVICE_TYPE = "_tcat._tcp.local.";

  public static final String URL_CONTEXT_MANAGER = "/manager";
  
  private Constants() {
    // Prevent instantiation
  }

}
