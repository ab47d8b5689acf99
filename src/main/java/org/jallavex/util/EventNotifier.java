package org.jallavex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of listeners for a subclass that tells them about its changes.
 */
public class EventNotifier<T> {
    private final List<T> listeners = new ArrayList<>();

    public EventNotifier() {
    }

    public void addListener(T l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeListener(T l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * A copy, so a listener may remove itself while being notified.
     */
    public List<T> getListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }
}
