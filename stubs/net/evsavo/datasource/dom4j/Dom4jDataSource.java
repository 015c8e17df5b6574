/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.datasource.dom4j;

import java.io.InputStream;

import net.evsavo.datasource.DataSourceProvider;

public class Dom4jDataSource extends DataSourceProvider {
    public Dom4jDataSource(String connectionString, String schemaConnectionString) {
        super("dom4j " + connectionString);
    }

    public Dom4jDataSource(InputStream data) {
        super("dom4j data");
    }

    public Dom4jDataSource(InputStream data, InputStream schema) {
        super("dom4j data");
    }
}
