package com.zalvania.halo.event;

import com.zalvania.halo.comm.ServerCommand;

/**
 * Posted to queue a command for TcpClientService, which sends it to the optimizer.
 */
public class SendCommandEvent {
    private ServerCommand command = null;

    /**
     * Keeps the command as passed, null included; nothing here checks it.
     */
    public SendCommandEvent(ServerCommand command) {
        this.command = command;
    }

    public ServerCommand getCommand() {
        return command;
    }
}
