package com.dj.dalinda.tiktok.original.mix;

public final class SingletonHolder {

    /**
     * Lazy initialization holder for SingletonHolder. The instance is not created until
     * InstanceHolder.instance is first accessed.
     *
     * The SingletonHolder initialized using the pattern below does not require synchronization,
     * yet it provides thread-safe lazy initialization.
     */
    static final class InstanceHolder {
        public static final SingletonHolder instance = new SingletonHolder();
    }

    private SingletonHolder() {
    }
}
