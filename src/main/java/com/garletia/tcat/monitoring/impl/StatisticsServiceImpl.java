/*
 * Serves chart statistics by handing every request straight to the injected ChartDatasetProvider.
 * Requests cover the set of dataset names, a dataset built by a named provider from parameters,
 * and the recent values for a list of parameters. The provider must be set before any of these
 * calls, since none of them checks it for null.
 */
package com.garletia.tcat.monitoring.impl;

import com.garletia.common.agent.stats.StatisticsService;
import com.garletia.common.agent.stats.providers.ChartDatasetProvider;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.data.xy.DefaultTableXYDataset;

/**
 * Service implementation concerning statistics.
 */
public class StatisticsServiceImpl extends AbstractContainerService implements StatisticsService
{
	/** Chart dataset provider instance */
	private ChartDatasetProvider chartDatasetProvider;
	
	public ChartDatasetProvider getChartDatasetProvider()
	{
		return chartDatasetProvider;
	}

	public void setChartDatasetProvider(ChartDatasetProvider chartDatasetProvider)
	{
		this.chartDatasetProvider = chartDatasetProvider;
	}

	/**
	 * {@inheritDoc}.
	 */
	public Set<String> list()
	{
		return chartDatasetProvider.list();
	}

	/**
	 * {@inheritDoc}.
	 */
	public DefaultTableXYDataset getDataset(String providerName,
			Map<String, String> parameters)
	{
		return chartDatasetProvider.getDataset(providerName, parameters);
	}

	/**
	 * {@inheritDoc}.
	 */
	public Map<String, Long> getRecentValues(List<String> parameters)
	{
		return chartDatasetProvider.getRecentValues(parameters);
	}
}
