/*
 * Names the three canned web-application alerts that TcatSLAServiceImpl registers against one
 * shared watch builder.
 */
package com.garletia.tcat.agent.alert;

public class TcatCannedAlerts {

  public static final String CANNED_ALERT_WEBAPP_REQUEST_COUNT = "WEBAPP_REQUEST_COUNT";
  
  public static final String CANNED_ALERT_WEBAPP_AVERAGE_PROCESSING_TIME = "WEBAPP_AVERAGE_PROCESSING_TIME";
  public static final String CANNED_ALERT_WEBAPP_ERROR_COUNT = "WEBAPP_ERROR_COUNT";

}
