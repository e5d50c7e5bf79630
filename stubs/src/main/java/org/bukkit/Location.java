// Stand-in for the Paper API: a place in a world. The stand-in has no world, so it holds nothing.
package org.bukkit;

public final class Location {
}
