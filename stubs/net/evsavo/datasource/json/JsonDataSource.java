/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.datasource.json;

import java.io.InputStream;

import net.evsavo.datasource.DataSourceProvider;

public class JsonDataSource extends DataSourceProvider {
    public JsonDataSource(String connectionString, int mode) {
        super("json " + connectionString);
    }

    public JsonDataSource(InputStream data, String encoding) {
        super("json data");
    }
}
