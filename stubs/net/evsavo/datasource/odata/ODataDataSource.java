/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.datasource.odata;

import net.evsavo.datasource.DataSourceProvider;

public class ODataDataSource extends DataSourceProvider {
    public ODataDataSource(String connectionString) {
        super("odata " + connectionString);
    }
}
