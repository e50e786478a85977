package com.garletia.tcat.monitoring.impl.command;

/**
 * Interface for commands.
 * 
 */
public interface Command {
    /**
     * Execute a command.
     */
    void execute() throws Exception;
}
