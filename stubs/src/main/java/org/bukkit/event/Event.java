// Stand-in for the Paper API: something that happened, handed to the listeners that handle it.
package org.bukkit.event;

public abstract class Event {
}
