/*
 * Controls the lifecycle of deployed web applications by name. Each operation resolves the context
 * through findContext. It then either reloads the context or asks the container wrapper's Tomcat
 * container to start, stop or remove it under the context's own name. Names that match no context
 * are ignored, and each list form applies the single-name form to its entries in order.
 */
package com.garletia.tcat.monitoring.impl;

import com.garletia.tcat.monitoring.api.ContextService;

import java.util.List;

import org.apache.catalina.Context;

/**
 * Implementation for the <code>ContextService</code>.
 *
 * @see com.garletia.tcat.monitoring.api.ContextService
 */
public class ContextServiceImpl extends AbstractContainerService implements ContextService
{
	/**
	 * {@inheritDoc}.
	 */
	public void reload(String contextName) throws Exception
	{
		Context context = findContext(contextName);
		if (context != null)
		{
			// Reload acts directly on the context rather than going through the Tomcat container.
			context.reload();
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	public void reload(List<String> contextNames) throws Exception
	{
		// An exception from one reload leaves the later names in the list untouched.
		for (String context : contextNames)
		{
			reload(context);
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	public void stop(String contextName) throws Exception
	{
		// An unknown context is silently ignored, as by reload.
		Context context = findContext(contextName);
		if (context != null)
		{
			// The container is given the resolved context name, not the encoded name passed in.
			getContainerWrapper().getTomcatContainer().stop(context.getName());
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	public void stop(List<String> contextNames) throws Exception
	{
		for (String context : contextNames)
		{
			stop(context);
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	public void start(String contextName) throws Exception
	{
		Context context = findContext(contextName);
		if (context != null)
		{
			getContainerWrapper().getTomcatContainer().start(context.getName());
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	public void start(List<String> contextNames) throws Exception
	{
		for (String context : contextNames)
		{
			start(context);
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	public void undeploy(String contextName) throws Exception
	{
		Context context = findContext(contextName);
		if (context != null)
		{
			getContainerWrapper().getTomcatContainer().remove(context.getName());
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	public boolean isAvailable(String contextName) throws Exception
	{
		Context context = findContext(contextName);
		// An unknown context reports false.
		return (context != null && context.getAvailable());
	}
}
