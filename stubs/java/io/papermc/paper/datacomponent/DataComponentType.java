// Stand-in for Paper's io.papermc.paper.datacomponent.DataComponentType: a named item component.
package io.papermc.paper.datacomponent;

public interface DataComponentType {
    String nome();

    /** A component that carries a value. */
    record Valued<T>(String nome) implements DataComponentType {}
}
