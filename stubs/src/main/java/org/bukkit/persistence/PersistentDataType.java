// Stand-in for the Bukkit API type org.bukkit.persistence.PersistentDataType (only the members NexCore uses).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();

    /**
     * Bukkit's toPrimitive and fromPrimitive also take a PersistentDataAdapterContext; here they
     * take only the value.
     */
    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> primitiveType;

        PrimitivePersistentDataType(Class<P> primitiveType) {
            this.primitiveType = primitiveType;
        }

        @Override
        public Class<P> getPrimitiveType() {
            return primitiveType;
        }

        @Override
        public P toPrimitive(P complex) {
            return complex;
        }

        @Override
        public P fromPrimitive(P primitive) {
            return primitive;
        }
    }
}
