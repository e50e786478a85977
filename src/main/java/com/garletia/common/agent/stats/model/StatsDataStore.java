package com.garletia.common.agent.stats.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the most recent (time, value) points of each statistic. Thread-safe.
 */
public class StatsDataStore
{

    /**
     * The limit applies per statistic. Past it the oldest point is dropped. At one point a minute,
     * 1000 points cover about 16.7 hours.
     */
    private static final int MAX_VALUES = 1000;

    private final Map<String, LinkedList<long[]>> stats = new HashMap<String, LinkedList<long[]>>();

    public synchronized void addValue(String stat, long time, long value)
    {
        LinkedList<long[]> values = stats.get(stat);
        if (values == null)
        {
            values = new LinkedList<long[]>();
            stats.put(stat, values);
        }
        // Points are kept in call order, not sorted by time.
        values.add(new long[] {time, value});
        if (values.size() > MAX_VALUES)
        {
            // A list only shrinks after passing the limit, so a stored list is never empty and
            // getLast cannot fail.
            values.removeFirst();
        }
    }

    /**
     * @return the last value recorded for the statistic, 0 when there is none
     */
    public synchronized long getLastValueForStat(String stat)
    {
        LinkedList<long[]> values = stats.get(stat);
        // An unknown statistic also gives 0, the same as a recorded 0.
        return values == null ? 0 : values.getLast()[1];
    }

    public synchronized Set<String> getStatNames()
    {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new HashSet<String>(stats.keySet());
    }

    /**
     * @return a copy of the recorded {time, value} points of the statistic, oldest first
     */
    public synchronized List<long[]> getValues(String stat)
    {
        List<long[]> copy = new ArrayList<long[]>();
        LinkedList<long[]> values = stats.get(stat);
        if (values != null)
        {
            for (long[] point : values)
            {
                // Each point is cloned, so callers cannot change the stored values.
                copy.add(point.clone());
            }
        }
        return copy;
    }

}
