package com.evtevia.utils.apache.commons.builder;

/**
 * Generic builder contract: T is the type that build() produces.
 */
public interface Builder<T> {

    /**
     * Implementations should follow the Builder interface recommendations (immutability, etc.).
     * The construction of the Object being built is deferred until {@link #build()} is called.
     *
     * @return The created object instance.
     */
    T build();
}
