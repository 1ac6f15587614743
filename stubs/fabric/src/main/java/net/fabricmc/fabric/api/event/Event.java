/* Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: only the members this project calls. */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Handlers registered for one event, in registration order. */
public final class Event<T> {
    private final List<T> handlers = new CopyOnWriteArrayList<>();

    public void register(T handler) {
        handlers.add(handler);
    }

    /** The registered handlers, for the stand-in server to call (and to clear when it starts). */
    public List<T> handlers() {
        // Fabric API's Event exposes no handler list; callers use invoker().
        return handlers;
    }
}
