package com.garletia.common.agent.alert;

import java.util.List;
import java.util.Map;

import javax.management.AttributeChangeNotification;

/**
 * Keeps attribute watches for alerts and reports their changes on request.
 */
public interface SLAService {

    /**
     * Adds a watch of the given alert type, built from the properties.
     *
     * @throws IllegalArgumentException when the alert type is unknown
     */
    void addWatch(String alertType, Map<String, String> properties) throws Exception;

    /**
     * Checks every watch.
     *
     * @return the changes seen since the previous check
     */
    List<AttributeChangeNotification> checkWatches() throws Exception;

}
