/*
 * Names the three heating states; OFF is the initial value in OpenThermInfo.
 */
package com.evtevia.elektrobockprotocol.model;

public enum HeatingMode {
    OFF,
    CH,
    PWH;
}
