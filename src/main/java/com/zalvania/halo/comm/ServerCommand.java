/*
 * Pairs a command line for the device with a random id and a callback that receives its reply or
 * an error; toString and loggableCommand mask credentials.
 */
package com.zalvania.halo.comm;

import java.util.UUID;

public class ServerCommand
{
    public String id = null;
    public String command = null;
    public CommandCallback callback = null;

    public ServerCommand(final String command, CommandCallback callback)
    {
        this.command = command;
        this.callback = callback;
        // A random UUID with its dashes removed gives a 32-hex-character id.
        this.id = UUID.randomUUID().toString().replaceAll("-", "");
    }

    // command text safe for logging: credentials after '=' are hidden
    String loggableCommand()
    {
        // For "at+login=secret" the text up to and including '=' is kept, giving "at+login=***".
        if(command != null && (command.startsWith("at+login") || command.startsWith("at+ixbskm")))
            return command.substring(0, command.indexOf('=') + 1) + "***";
        return command;
    }

    @Override
    public String toString()
    {
        return "ServerCommand{" +
                "id='" + id + '\'' +
                ", command='" + loggableCommand() + '\'' +
                '}';
    }

    public interface CommandCallback
    {
        void success(final ServerCommand command, final String response);
        void failure(final String error);
    }
}
