/*
 * Carries no data, so a receiver acts on the event's type alone.
 */
package com.zalvania.halo.event;

public class InternetInfoUpdatedEvent {
    public InternetInfoUpdatedEvent() {
    }
}
