// Stand-in for the Bukkit API: enables and disables plug-ins, registers their listeners and calls events.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final Map<String, Plugin> enabled = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public boolean isPluginEnabled(String name) {
        return enabled.containsKey(name);
    }

    /** Marks the plug-in enabled, then runs its onEnable (which may disable it again). */
    public void enablePlugin(Plugin plugin) {
        enabled.put(plugin.getName(), plugin);
        plugin.onEnable();
    }

    public void disablePlugin(Plugin plugin) {
        if (enabled.remove(plugin.getName(), plugin)) {
            plugin.onDisable();
            handlers.removeIf(handler -> handler.plugin() == plugin);
        }
    }

    /** Registers every method of the listener marked {@link EventHandler} that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /** Calls, on this thread, each registered handler whose parameter type the event is. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Logger.getLogger(handler.plugin().getName()).log(Level.SEVERE,
                        "Could not pass " + event.getClass().getSimpleName(), e.getCause() != null ? e.getCause() : e);
            }
        }
    }
}
