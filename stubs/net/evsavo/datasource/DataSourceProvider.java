/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.datasource;

/** A datasource the engine reads a template's tags from; the stand-in only holds its description. */
public abstract class DataSourceProvider {
    private final String datasourceName;

    protected DataSourceProvider(String datasourceName) {
        this.datasourceName = datasourceName;
    }

    public String getDatasourceName() {
        return datasourceName;
    }

    public void close() {
    }
}
