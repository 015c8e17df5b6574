/*
 * A datasource as the manager service returns it: its type and the connection strings it holds.
 */
package net.evsavo.JavaRESTfulEngine.dto;

import java.util.List;

/**
 * Both fields stay null until set, so a caller reading connection strings must handle a null list
 * as well as an empty one.
 */
public class ManagerDataSourceResponse {

    /**
     * Each connection string comes wrapped in an object holding a single value, not as a bare
     * string.
     */
    public static class ConnectionString {
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    private String type;
    private List<ConnectionString> connectionStrings;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ConnectionString> getConnectionStrings() {
        return connectionStrings;
    }

    public void setConnectionStrings(List<ConnectionString> connectionStrings) {
        this.connectionStrings = connectionStrings;
    }
}
