package com.zalvania.halo.event;

/**
 * Posted by TcpClientService when the optimizer socket fails.
 */
public class NotConnectedEvent {
    private String message = null;

    public NotConnectedEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
