/*
 * A network exception that carries the API's own numeric error code alongside the HTTP status. It
 * also holds any extra fields from the error response, keyed by element name.
 */
package com.solrafen.snappii.network.exceptions;

import java.util.HashMap;
import java.util.Map;

public class SnappiiApiException extends NetworkException {
    private int snappiiCode;
    private Map<String, String> nodes = new HashMap<>();

    /**
     * Package-private, so instances are created only inside this package, for example by
     * SnappiiApiExceptionHelper.fromResponse.
     */
    SnappiiApiException(String message, int httpStatusCode, int snappiiCode) {
        super(message, httpStatusCode);
        this.snappiiCode = snappiiCode;
    }

    public int getSnappiiCode() {
        return snappiiCode;
    }

    public SnappiiApiErrorCode getSnappiiApiErrorCode() {
        return SnappiiApiErrorCode.fromInt(snappiiCode);
    }

    /**
     * Returns the stored map itself rather than a copy. It starts empty and is replaced by
     * setNodes.
     */
    public Map<String, String> getExtendedNodes() {
        return nodes;
    }

    public void setNodes(Map<String, String> nodes) {
        this.nodes = nodes;
    }
}
