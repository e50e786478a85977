package com.garletia.tcat.monitoring.impl.command;

/**
 * Creates the commands the agent runs: a platform-specific restart and a pass-through shell
 * command.
 */
public interface CommandFactory {
    /**
     * Get the Command to restart the server.
     * 
     * @return the Command to restart the server.
     */
    Command getRestartCommand();

    /**
     * Get a Command to directly execute the given command.
     * 
     * @param commandString
     *            the shell command to execute.
     * @return the Command to execute the shell command string.
     */
    Command getDirectCommand(String commandString);
}
