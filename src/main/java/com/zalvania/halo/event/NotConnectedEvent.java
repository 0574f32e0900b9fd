package com.zalvania.halo.event;

/**
 * Posted by TcpClientService when the optimizer socket fails.
 */
public class NotConnectedEvent {
    /**
     * Takes the socket error's message; subscribers react to the type alone.
     */
    public NotConnectedEvent(String message) {
    }
}
