/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.util.AccessProviders;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.evsavo.util.AccessProviders.protocols.BasicAccessProvider;

/** Reads an import named by the Url entry of a connection string. */
public class BaseAccessProvider {

    public static class Response {
        private final InputStream stream;

        public Response(InputStream stream) {
            this.stream = stream;
        }

        public InputStream getStream() {
            return stream;
        }
    }

    public Response readImport(String connectionString, String basePath) throws IOException {
        String url = new BasicAccessProvider().getConnectionStringProperties(connectionString).get("Url");
        if (url == null)
            throw new IOException("No Url in connection string");
        return new Response(new URL(url).openStream());
    }
}
