/*
 * An unchecked exception thrown when no Resolution matches the requested dimensions.
 */
package com.jaltatia.vivaldi.internal;

public class ResolutionNotFoundException extends RuntimeException {
    ResolutionNotFoundException(String message) {
        super(message);
    }
}
