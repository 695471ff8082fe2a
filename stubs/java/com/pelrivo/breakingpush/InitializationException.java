// Stand-in for the push SDK's InitializationException (com.pelrivo.breakingpush, a separate
// library of the maker that no registry serves). Own code, only the members the app uses.
package com.pelrivo.breakingpush;

/**
 * Thrown when the push SDK can not start.
 */
public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }
}
