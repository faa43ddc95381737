// Stand-in for the Bukkit API: an event type's handler list. The stand-in PluginManager keeps the
// handlers itself, so this only gives events the type they declare.
package org.bukkit.event;

public class HandlerList {
}
