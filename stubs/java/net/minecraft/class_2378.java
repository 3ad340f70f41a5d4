package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host (Minecraft): Registry, entries by id; an id is registered once. */
public class class_2378<T> {
    private final Map<class_2960, T> entries = new LinkedHashMap<>();

    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        // Never frozen here; the game's registries refuse registrations after startup.
        if (registry.entries.putIfAbsent(id, entry) != null) {
            throw new IllegalStateException("Duplicate registration for " + id);
        }
        return entry;
    }

    /** The entry under {@code id}, or null. */
    public T method_10223(class_2960 id) {
        return entries.get(id);
    }
}
