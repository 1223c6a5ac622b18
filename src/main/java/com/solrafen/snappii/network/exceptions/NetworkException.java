/*
 * An exception that carries the HTTP status code of the reply it came from, alongside its message.
 */
package com.solrafen.snappii.network.exceptions;

public class NetworkException extends Exception {
    private final int httpStatusCode;

    public NetworkException(String message, int httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
