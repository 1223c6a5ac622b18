/*
 * Makes one HTTP POST per call with HttpURLConnection. It writes the body as UTF-8 and reads the
 * status, then either returns the whole reply body or throws for an error status. The connection
 * is always disconnected, whether post returns or throws.
 */
package com.solrafen.snappii.network;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * The one way to the app's server.
 */
public class SnappiiServer {
    /**
     * POSTs body to path under the base URL and returns the reply. A reply with an HTTP error
     * status is thrown as the SnappiiApiException that its body describes; no reply throws too.
     */
    public static String post(Config config, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(config.getBaseUrl() + path).openConnection();
        try {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Reading the status sends the request. 4xx and 5xx replies carry their body on the
            // error stream, not the input stream.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw SnappiiApiExceptionHelper.fromResponse(read(connection.getErrorStream()), status);
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) {
        // \A matches only at the start of input, so a single next() returns the whole stream; an
        // empty stream gives the empty string.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
