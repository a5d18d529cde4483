/*
 * Generic one-argument callback that returns nothing.
 */
package com.evtevia.utils;

public interface ICallback<TArgument> {
    void run(TArgument argument);
}
