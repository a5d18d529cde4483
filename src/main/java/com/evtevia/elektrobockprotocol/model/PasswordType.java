/*
 * Distinguishes the two password kinds: access and service.
 */
package com.evtevia.elektrobockprotocol.model;

public enum PasswordType {
    ACCESS,
    SERVICE;
}
