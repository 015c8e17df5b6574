/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.datasource.jsonxpath;

import java.io.InputStream;

import net.evsavo.datasource.DataSourceProvider;

public class JsonXpathDataSource extends DataSourceProvider {
    public JsonXpathDataSource(String connectionString, int mode) {
        super("jsonxpath " + connectionString);
    }

    public JsonXpathDataSource(InputStream data, String encoding) {
        super("jsonxpath data");
    }
}
