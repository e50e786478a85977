/*
 * Declares the lifecycle operations the agent performs on web applications by context name:
 * reload, stop and start, each also taking a list of names, plus undeploy and an availability
 * check.
 */
package com.garletia.tcat.monitoring.api;

import java.util.List;

/**
 * Reload, stop, start and undeploy of the web applications.
 */
public interface ContextService
{
    void reload(String contextName) throws Exception;

    void reload(List<String> contextNames) throws Exception;

    void stop(String contextName) throws Exception;

    void stop(List<String> contextNames) throws Exception;

    void start(String contextName) throws Exception;

    void start(List<String> contextNames) throws Exception;

    void undeploy(String contextName) throws Exception;

    boolean isAvailable(String contextName) throws Exception;
}
