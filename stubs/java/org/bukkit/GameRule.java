// Stand-in for Paper's org.bukkit.GameRule: a named game rule with its default.
package org.bukkit;

public final class GameRule<T> {
    private final String name;
    private final T standard;

    GameRule(String name, T standard) {
        this.name = name;
        this.standard = standard;
    }

    public String getName() { return name; }
    public T getDefault() { return standard; }
}
