package com.garletia.tcat.monitoring.impl.command;

/**
 *  command to directly execute a command string without any modifications
 */
public class DirectCommand extends BaseCommand {

    /**
     * Sent to the shell unchanged, so quoting and any shell syntax in the string are up to the
     * caller.
     */
    private final String commandString;

    /**
     * Builds a Command to directly execute the given command string.
     * 
     * @param commandString the shell command to execute
     */
    public DirectCommand(String commandString) {
        this.commandString = commandString;
    }

    /**
     * returns the command String passed in as is, without modification.
     */
    @Override
    protected String getCommandString() {
        return commandString;
    }

}
