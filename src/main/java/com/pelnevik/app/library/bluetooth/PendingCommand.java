/*
 * Holds either a single command or a list of commands, together with its creation time and whether
 * the service's device state was connected when it was built. Each constructor sets only one of
 * command and commands, and the other stays null.
 */
package com.pelnevik.app.library.bluetooth;

import java.util.LinkedList;

public class PendingCommand {
    private CommandMessage command = null;

    private LinkedList<CommandMessage> commands = null;

    private long createdAt = System.currentTimeMillis();

    private boolean serviceReady;

    public PendingCommand(CommandMessage command, CoreService service) {
        super();
        this.command = command;
        // Read once here; later changes to the device state do not update it.
        this.serviceReady = service.deviceState.isConnected();
    }

    public PendingCommand(LinkedList<CommandMessage> commands,
                          CoreService service) {
        super();
        this.commands = commands;
        this.serviceReady = service.deviceState.isConnected();
    }

    public CommandMessage getCommand() {
        return command;
    }

    public LinkedList<CommandMessage> getCommands() {
        return commands;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isServiceReady() {
        return serviceReady;
    }
}
