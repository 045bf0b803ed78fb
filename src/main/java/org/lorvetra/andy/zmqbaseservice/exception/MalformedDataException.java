package org.lorvetra.andy.zmqbaseservice.exception;

/**
 * Thrown by a service when received data can't be read as the message it expects.
 */
public class MalformedDataException extends Exception {
    /**
     * Keeps the underlying failure as the cause for the log.
     */
    public MalformedDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
