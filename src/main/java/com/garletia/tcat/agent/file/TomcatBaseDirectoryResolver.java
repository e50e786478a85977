/*
 * Resolves the base directory once, at construction: catalina.base, else catalina.home, else the
 * absolute path of the working directory, which keeps its trailing ".".
 */
package com.garletia.tcat.agent.file;

import com.garletia.common.agent.file.BaseDirectoryResolver;

import java.io.File;

public class TomcatBaseDirectoryResolver implements BaseDirectoryResolver {

  private String base;

  public TomcatBaseDirectoryResolver() {
    base = System.getProperty("catalina.base");
    if(base == null) {
      base = System.getProperty("catalina.home");
    }
    if(base == null) {
      base = new File(".").getAbsolutePath();
    }
  }

  public String getBaseDirectory() {
    return base;
  }
}
