package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for Fabric's Event: listeners in the order they registered, and an invoker that calls
 * each of them.
 */
public class Event<T> {

    private static final List<Event<?>> ALL = new CopyOnWriteArrayList<>();

    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    /**
     * @param invokerFactory builds, from the live listener list, the callback that calls them all
     */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
        ALL.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /**
     * For the stand-in host: forgets every listener, as a new server process starts without any.
     */
    public static void clearAll() {
        ALL.forEach(event -> event.listeners.clear());
    }
}
