package com.garletia.common.agent.stats;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.data.xy.DefaultTableXYDataset;

/**
 * Gives access to the statistics collected by the agent.
 */
public interface StatisticsService
{

    /**
     * @return the names of the recorded statistics
     */
    Set<String> list();

    /**
     * @return the recorded values of the statistic and of its sub-statistics (name + ".")
     */
    DefaultTableXYDataset getDataset(String providerName, Map<String, String> parameters);

    /**
     * @return the last value of each recorded statistic among the given names
     */
    Map<String, Long> getRecentValues(List<String> parameters);

}
