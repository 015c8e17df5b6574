/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.datasource.salesforce;

import net.evsavo.datasource.DataSourceProvider;

public class SalesForceDataSource extends DataSourceProvider {
    public SalesForceDataSource(String username, String password, String token, String endpoint, boolean sandbox) {
        super("salesforce " + endpoint);
    }

    public SalesForceDataSource(String username, String password, String token, boolean sandbox) {
        super("salesforce");
    }

    public SalesForceDataSource(String endpoint, String token, boolean sandbox) {
        super("salesforce " + endpoint);
    }
}
