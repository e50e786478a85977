/*
 * Wraps Tomcat's manager servlet for GET and PUT. Each request strips the /manager prefix from its
 * servlet path, marks its host as busy so auto-deploy is held off, runs the inherited handler
 * under a lock chosen by its path parameter, and in a finally block releases the host. Two static
 * maps shared by all instances hold this state, each guarded by synchronizing on the map itself.
 */
package com.garletia.tcat.agent.web;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Host;
import org.apache.catalina.core.StandardHost;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manager servlet that serializes requests on the "path" parameter, so different applications can be deployed in
 * parallel while requests for the same path run one at a time. Auto-deploy of the host is switched off while requests
 * are being processed and switched back on when the last one has finished.
 */
public class ManagerServlet extends org.apache.catalina.manager.ManagerServlet {
  private static final long serialVersionUID = 3368436486023909173L;

  protected final transient Log logger = LogFactory.getLog(getClass());

  /**
   * In-flight request count per host whose auto-deploy this class switched off; an entry exists
   * only while its count is above zero.
   */
  private static HashMap<Host, AtomicInteger> hostToDeploymentCount = new HashMap<Host, AtomicInteger>();
  /**
   * One lock object per distinct path value; entries are never removed, so the same path always
   * maps to the same lock.
   */
  private static HashMap<String, Object> uriToLock = new HashMap<String, Object>();

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    HttpServletRequestWrapper wrapped = wrapRequest(request);
    StandardHost host = (StandardHost) context.getParent();
    try {
      // Re-enabling sits in finally, so the count drops even when the inherited handler throws.
      disableAutoDeploy(host);
      serializeOnUriAndDoMethod("get", wrapped, response);
    } finally {
      reEnableAutoDeploy(host);
    }
  }

  @Override
  public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    HttpServletRequestWrapper wrapped = wrapRequest(request);
    StandardHost host = (StandardHost) context.getParent();
    try {
      disableAutoDeploy(host);
      serializeOnUriAndDoMethod("put", wrapped, response);
    } finally {
      reEnableAutoDeploy(host);
    }
  }

  private void serializeOnUriAndDoMethod(String method, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
    String uri = request.getParameter("path");
    logger.info("Waiting : " + uri + " " + request.hashCode());
    Object lock = null;
    if (uri != null) {
      synchronized (uriToLock) {
        lock = uriToLock.get(uri);
        if (lock == null) {
          lock = new Object();
          uriToLock.put(uri, lock);
        }
      }
    } else {
      // A request without a path gets a fresh private lock, so it is never serialized against
      // others.
      lock = new Object();
    }
    // The lock is held through the whole inherited call; a second request for the same path waits
    // here until the first finishes.
    synchronized (lock) {
      if (uri != null) {
        logger.info("Starting: " + uri + " " + request.hashCode());
      }
      if (method.equals("put")) {
        super.doPut(request, response);
      } else if (method.equals("get")) {
        super.doGet(request, response);
      }
      if (uri != null) {
        logger.info("Finished: " + uri + " " + request.hashCode());
      }
    }
  }

  protected HttpServletRequestWrapper wrapRequest(HttpServletRequest request) {
    return new HttpServletRequestWrapper(request) {

      @Override
      public String getServletPath() {
        String path = super.getServletPath();
        // Drops the first eight characters, the length of "/manager"; for example /manager/deploy
        // becomes /deploy. A servlet path shorter than that throws
        // StringIndexOutOfBoundsException.
        return path.substring(Constants.URL_CONTEXT_MANAGER.length());
      }
    };
  }

  /**
   * Returns true when auto-deploy was on or already held off by another request. Trace: the host
   * starts with auto-deploy on, the first request stores count 1 and turns it off, and a
   * concurrent second request sees it off but finds the entry, so the count becomes 2. A host
   * whose auto-deploy was off with no entry is left untouched.
   */
  private static boolean disableAutoDeploy(Host host) {
    boolean autoDeploy = false;
    synchronized (hostToDeploymentCount) {
      autoDeploy = host.getAutoDeploy();
      AtomicInteger deploymentCount = hostToDeploymentCount.get(host);
      if (autoDeploy || deploymentCount != null) {
        autoDeploy = true;
        if (deploymentCount == null) {
          deploymentCount = new AtomicInteger(1);
          hostToDeploymentCount.put(host, deploymentCount);
          host.setAutoDeploy(false);
        } else {
          deploymentCount.incrementAndGet();
        }
      }
    }
    return autoDeploy;
  }

  /**
   * Decrements the host's count and, on reaching zero, turns auto-deploy back on and drops the
   * entry: with two requests, 2 to 1 changes nothing and 1 to 0 restores it. Hosts without an
   * entry are left as they are.
   */
  private static void reEnableAutoDeploy(Host host) {
    synchronized (hostToDeploymentCount) {
      final AtomicInteger deploymentCount = hostToDeploymentCount.get(host);
      if (deploymentCount != null) {
        int currentCount = deploymentCount.get();
        if (currentCount > 0) {
          currentCount = deploymentCount.decrementAndGet();
        }
        if (currentCount == 0) {
          host.setAutoDeploy(true);
          hostToDeploymentCount.remove(host);
        }
      }
    }
  }

}
