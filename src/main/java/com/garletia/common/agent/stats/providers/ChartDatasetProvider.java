/*
 * Reads the shared StatsDataStore to list statistic names, build chart datasets and fetch the
 * latest values. getDataset groups a statistic with its dotted sub-statistics, one XY series each.
 * getRecentValues reports only names that have been recorded.
 */
package com.garletia.common.agent.stats.providers;

import com.garletia.common.agent.stats.model.StatsDataStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * Builds chart datasets from the statistics data store.
 */
public class ChartDatasetProvider
{

    private StatsDataStore statsDataStore;

    public void setStatsDataStore(StatsDataStore statsDataStore)
    {
        this.statsDataStore = statsDataStore;
    }

    public Set<String> list()
    {
        return statsDataStore.getStatNames();
    }

    /**
     * One series per statistic named name or starting with name + "."; parameters are not used.
     */
    public DefaultTableXYDataset getDataset(String name, Map<String, String> parameters)
    {
        DefaultTableXYDataset dataset = new DefaultTableXYDataset();
        for (String stat : statsDataStore.getStatNames())
        {
            // For name "app.requests", both app.requests and app.requests.X match; app.requestsX
            // does not, because of the appended dot.
            if (stat.equals(name) || stat.startsWith(name + "."))
            {
                // The series sorts by x and allows no duplicate x; addOrUpdate replaces the y of a
                // repeated time instead of throwing.
                XYSeries series = new XYSeries(stat, true, false);
                for (long[] point : statsDataStore.getValues(stat))
                {
                    series.addOrUpdate(point[0], point[1]);
                }
                dataset.addSeries(series);
            }
        }
        return dataset;
    }

    public Map<String, Long> getRecentValues(List<String> names)
    {
        Set<String> recorded = statsDataStore.getStatNames();
        Map<String, Long> values = new HashMap<String, Long>();
        for (String name : names)
        {
            // Unrecorded names are left out rather than reported as the store's 0 default.
            if (recorded.contains(name))
            {
                values.put(name, statsDataStore.getLastValueForStat(name));
            }
        }
        return values;
    }

}
