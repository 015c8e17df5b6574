/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.datasource.dataset;

import net.evsavo.datasource.DataSourceProvider;

public class DataSetDataSource extends DataSourceProvider {
    public DataSetDataSource(String name, String query, DataSourceProvider parent) {
        super(name + " of " + parent.getDatasourceName());
    }
}
