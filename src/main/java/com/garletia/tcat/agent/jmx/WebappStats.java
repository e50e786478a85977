/*
 * Carries one interval's web-application statistics (request count, average requests, error count
 * and average processing time) as plain get/set pairs with no logic.
 */
package com.garletia.tcat.agent.jmx;

import javax.management.MBeanException;
import javax.management.RuntimeOperationsException;

public class WebappStats {

  private long errorCount;
  private long avgProcTime;
  /**
   * The only fractional value; the other three are whole longs.
   */
  private double averageRequestsThisInterval;
  private long requestCountThisInterval;
  
  /**
   * Does nothing; the body never throws the declared JMX exceptions.
   */
  public WebappStats() throws MBeanException, RuntimeOperationsException {}
  
  public long getRequestCountThisInterval() {
    return requestCountThisInterval;
  }

  public void setRequestCountThisInterval(long requestCountThisInterval) {
    this.requestCountThisInterval = requestCountThisInterval;
  }

  public void setAverageRequestsThisInterval(double averageRequests) {
    averageRequestsThisInterval = averageRequests;
  }

  public double getAverageRequestsThisInterval() {
    return averageRequestsThisInterval;
  }

  public void setErrorCountThisInterval(long errorCount) {
    this.errorCount = errorCount;
  }

  public long getErrorCountThisInterval() {
    return errorCount;
  }

  public void setAverageProcessingTimeThisInterval(long avgProcTime) {
    this.avgProcTime = avgProcTime;
  }

  public long getAverageProcessingTimeThisInterval() {
    return avgProcTime;
  }
    
}
