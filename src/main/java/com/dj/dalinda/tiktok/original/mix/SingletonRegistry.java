package com.dj.dalinda.tiktok.original.mix;

public final class SingletonRegistry {

    /**
     * Lazy initialization holder for SingletonRegistry. The instance is not created until
     * RegistryHolder.instance is first accessed.
     *
     * The SingletonRegistry initialized using the pattern below does not require synchronization,
     * yet it provides thread-safe lazy initialization.
     */
    static final class RegistryHolder {
        public static final SingletonRegistry instance = new SingletonRegistry();
    }

    private SingletonRegistry() {
    }
}
