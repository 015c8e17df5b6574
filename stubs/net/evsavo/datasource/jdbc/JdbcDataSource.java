/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.datasource.jdbc;

import net.evsavo.datasource.DataSourceProvider;

public class JdbcDataSource extends DataSourceProvider {
    public JdbcDataSource(String className, String url, String username, String password) {
        super(className + " " + url);
    }
}
