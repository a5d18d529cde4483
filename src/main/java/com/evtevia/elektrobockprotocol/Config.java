/*
 * Static, non-final switches and counts for the protocol layer; since none is final, any code may
 * change them at run time.
 */
package com.evtevia.elektrobockprotocol;

public class Config {
    public static boolean DEBUG = false;
    public static boolean COLLISIONS_ENABLED = true;
    public static boolean SIMULATE_CONNECTION_LOSS = false;
    public static int CONNECTION_LOSS_INTERVAL = 30000;
    public static boolean SIMULATE_COLLISION = false;
    public static int SEND_COMMAND_ATTEMPTS = 3;
}
