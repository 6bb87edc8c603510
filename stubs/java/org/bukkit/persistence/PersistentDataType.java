// Stand-in for Paper's org.bukkit.persistence.PersistentDataType: the primitive types the plugin stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitivo<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitivo<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Primitivo<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new Primitivo<>(Double.class);
    PersistentDataType<String, String> STRING = new Primitivo<>(String.class);
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = new Primitivo<>(byte[].class);
    PersistentDataType<int[], int[]> INTEGER_ARRAY = new Primitivo<>(int[].class);

    /**
     * Only the complex type here; Paper's interface also has getPrimitiveType, toPrimitive and
     * fromPrimitive.
     */
    Class<C> getComplexType();

    /** A type stored as itself. */
    record Primitivo<T>(Class<T> classe) implements PersistentDataType<T, T> {
        @Override
        public Class<T> getComplexType() { return classe; }
    }
}
