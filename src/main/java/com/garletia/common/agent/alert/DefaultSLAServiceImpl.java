/*
 * Turns alert requests into MBean attribute watches and polls them. Subclasses register one watch
 * builder per alert type. addWatch looks the type up, builds a watch from the alert's properties
 * and keeps it. checkWatches asks every kept watch for a change and gathers the non-null results.
 * The builder map is synchronized and the watch list is copy-on-write, so watches can be added
 * while a check runs; that check walks the list as it stood when its loop began.
 */
package com.garletia.common.agent.alert;

import com.garletia.common.agent.jmx.MBeanServerFactory;
import com.garletia.common.agent.watch.jmx.AttributeChangeNotificationWatch;
import com.garletia.common.agent.watch.jmx.AttributeChangeNotificationWatchBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanServer;

public class DefaultSLAServiceImpl implements SLAService {

    /**
     * Keyed by alert type; registering a second builder under the same type replaces the first.
     */
    private final Map<String, AttributeChangeNotificationWatchBuilder> builders =
            Collections.synchronizedMap(new HashMap<String, AttributeChangeNotificationWatchBuilder>());
    private final List<AttributeChangeNotificationWatch> watches =
            new CopyOnWriteArrayList<AttributeChangeNotificationWatch>();
    /**
     * Must be set before getMBeanServer is called, which dereferences it.
     */
    private MBeanServerFactory mBeanServerFactory;

    public void setMBeanServerFactory(MBeanServerFactory mBeanServerFactory) {
        this.mBeanServerFactory = mBeanServerFactory;
    }

    protected MBeanServer getMBeanServer() {
        return mBeanServerFactory.getMBeanServer();
    }

    protected void registerWatchBuilder(String alertType, AttributeChangeNotificationWatchBuilder builder) {
        builders.put(alertType, builder);
    }

    /**
     * Hook for subclasses to register their watch builders; this one registers nothing.
     */
    public void initialize() {
    }

    public void addWatch(String alertType, Map<String, String> properties) throws Exception {
        AttributeChangeNotificationWatchBuilder builder = builders.get(alertType);
        if (builder == null) {
            throw new IllegalArgumentException("Unknown alert type: " + alertType);
        }
        // If the builder throws, the exception propagates and no watch is added.
        watches.add(builder.build(properties));
    }

    public List<AttributeChangeNotification> checkWatches() throws Exception {
        List<AttributeChangeNotification> changes = new ArrayList<AttributeChangeNotification>();
        for (AttributeChangeNotificationWatch watch : watches) {
            AttributeChangeNotification change = watch.check();
            if (change != null) {
                changes.add(change);
            }
        }
        // Empty when no watch changed; otherwise one entry per changed watch, in the order the
        // watches were added.
        return changes;
    }

}
