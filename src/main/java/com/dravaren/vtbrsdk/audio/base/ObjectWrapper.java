package com.dravaren.vtbrsdk.audio.base;

/**
 * Holds one value, so a lambda can hand a result out.
 */
class ObjectWrapper<T> {
    private T value;

    void set(T value) {
        this.value = value;
    }

    T get() {
        return value;
    }
}
