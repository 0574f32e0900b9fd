/*
 * Pairs a sent ServerCommand with the raw response text it received; both fields are public and
 * may be null.
 */
package com.zalvania.halo.event;

import com.zalvania.halo.comm.ServerCommand;

public class CommandResponseEvent {

    public ServerCommand command = null;
    public String response = null;

    public CommandResponseEvent(ServerCommand command, String response) {
        this.command = command;
        this.response = response;
    }
}
