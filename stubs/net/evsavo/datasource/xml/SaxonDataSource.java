/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.datasource.xml;

import java.io.InputStream;

import net.evsavo.datasource.DataSourceProvider;

public class SaxonDataSource extends DataSourceProvider {
    public SaxonDataSource(String connectionString, String schemaConnectionString) {
        super("xml " + connectionString);
    }

    public SaxonDataSource(InputStream data) {
        super("xml data");
    }

    public SaxonDataSource(InputStream data, InputStream schema) {
        super("xml data");
    }
}
