/*
 * Template for turning alert properties into an attribute watch. build delegates to
 * configureWatch, which subclasses implement to read the properties and create the watch.
 */
package com.garletia.common.agent.watch.jmx;

import java.util.Map;

import javax.management.MalformedObjectNameException;

/**
 * Builds a watch from the properties of an alert.
 */
public abstract class AttributeChangeNotificationWatchBuilder {

    public AttributeChangeNotificationWatch build(Map<String, String> properties) throws MalformedObjectNameException {
        return configureWatch(properties);
    }

    protected abstract AttributeChangeNotificationWatch configureWatch(Map<String, String> properties)
            throws MalformedObjectNameException;

}
