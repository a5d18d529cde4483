/*
 * Lets a type supply its own log text for Log.toString.
 */
package com.evtevia.utils;

public interface ILoggable {
    String toLog();
}
