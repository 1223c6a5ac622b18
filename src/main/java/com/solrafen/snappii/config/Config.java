/*
 * Carries the server's base URL, to which SnappiiServer appends each request path.
 */
package com.solrafen.snappii.config;

public class Config {
    private final String baseUrl;

    public Config(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
