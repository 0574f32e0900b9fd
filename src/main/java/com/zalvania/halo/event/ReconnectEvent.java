package com.zalvania.halo.event;

/**
 * Posted after changing optimizer password
 */
public class ReconnectEvent {
    /**
     * Carries no data; subscribers rebuild the connection from the saved model state.
     */
    public ReconnectEvent() {
    }
}
