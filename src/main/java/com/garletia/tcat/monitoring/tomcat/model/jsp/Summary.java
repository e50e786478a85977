/*
 * Serializable list of a context's JSPs, each an Item carrying name, encoding, size, modification
 * time, compilation state and failure text, gathered in a map keyed by JSP path. The default map
 * is a TreeMap, so iteration yields paths in ascending string order, e.g. "/a.jsp" before
 * "/b/index.jsp", until setItems replaces it.
 */
package com.garletia.tcat.monitoring.tomcat.model.jsp;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * The JSPs of a context and their compilation state.
 */
public class Summary implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The items keyed by JSP path. */
    private Map<String, Item> items = new TreeMap<String, Item>();

    public Map<String, Item> getItems()
    {
        return items;
    }

    public void setItems(Map<String, Item> items)
    {
        // Stores the given map itself with no copy, so a map that is not sorted drops the path
        // order, and null is stored as is.
        this.items = items;
    }

    /**
     * One JSP of the summary.
     */
    public static class Item implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * States are plain int codes and setState accepts any int, so a value outside 0 to 3 is
         * stored without complaint.
         */
        public static final int STATE_UNKNOWN = 0;
        public static final int STATE_OUT_OF_DATE = 1;
        public static final int STATE_COMPILED = 2;
        public static final int STATE_FAILED = 3;

        private String name;
        private String encoding;
        private long size;
        private long lastModified;
        /**
         * A new Item reports STATE_UNKNOWN until a state is set.
         */
        private int state = STATE_UNKNOWN;
        /** Message of the compilation failure, for a failed JSP. */
        private String failureMessage;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getEncoding()
        {
            return encoding;
        }

        public void setEncoding(String encoding)
        {
            this.encoding = encoding;
        }

        public long getSize()
        {
            return size;
        }

        public void setSize(long size)
        {
            this.size = size;
        }

        public long getLastModified()
        {
            return lastModified;
        }

        public void setLastModified(long lastModified)
        {
            this.lastModified = lastModified;
        }

        public int getState()
        {
            return state;
        }

        public void setState(int state)
        {
            this.state = state;
        }

        public String getFailureMessage()
        {
            return failureMessage;
        }

        public void setFailureMessage(String failureMessage)
        {
            this.failureMessage = failureMessage;
        }
    }
}
