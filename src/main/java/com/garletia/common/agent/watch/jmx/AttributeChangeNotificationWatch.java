package com.garletia.common.agent.watch.jmx;

import java.util.Objects;

import javax.management.AttributeChangeNotification;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Watches one MBean attribute and reports when its value changes between two checks.
 */
public class AttributeChangeNotificationWatch {

    private final ObjectName objectName;
    private final String attribute;
    /**
     * Must be set before check is called.
     */
    private MBeanServer mBeanServer;
    private boolean checked;
    private Object lastValue;
    private long sequenceNumber;

    public AttributeChangeNotificationWatch(ObjectName objectName, String attribute) {
        this.objectName = objectName;
        this.attribute = attribute;
    }

    public void setMBeanServer(MBeanServer mBeanServer) {
        this.mBeanServer = mBeanServer;
    }

    /**
     * Reads the attribute now. The first check only records the value.
     *
     * @return the change since the previous check, or null when the value is unchanged
     */
    public synchronized AttributeChangeNotification check() throws JMException {
        // If this throws, the last value and the first-check state are left unchanged.
        Object value = mBeanServer.getAttribute(objectName, attribute);
        AttributeChangeNotification notification = null;
        // Objects.equals treats two nulls as equal, so null to null is not a change.
        if (checked && !Objects.equals(lastValue, value)) {
            // The values differ, so at least one is non-null. The new value's class is preferred.
            String type = (value != null ? value : lastValue).getClass().getName();
            // Sequence numbers start at 1 and grow by one with each reported change.
            notification = new AttributeChangeNotification(objectName, ++sequenceNumber, System.currentTimeMillis(),
                    attribute + " of " + objectName + " changed from " + lastValue + " to " + value,
                    attribute, type, lastValue, value);
        }
        lastValue = value;
        checked = true;
        return notification;
    }

}
