package net.evsavo.JavaRESTfulEngine.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The rules by which a datasource's connection string gives up its settings and credentials before
 * the engine connects.
 */
class ConnectionStringRulesTest {

    @Test
    void settingIsReadByItsExactName() {
        String cs = "Url=https://h/api?a=1;Username=ann;Token=;Endpoint=e";
        assertEquals("https://h/api?a=1", Constants.getConnectionStringProperty(cs, "Url"));
        assertEquals("ann", Constants.getConnectionStringProperty(cs, "Username"));
        assertNull(Constants.getConnectionStringProperty(cs, "username"));
        assertNull(Constants.getConnectionStringProperty(cs, "Token"));
        assertNull(Constants.getConnectionStringProperty(cs, "Password"));
    }

    @Test
    void credentialsComeFromTheUrlAndAreStrippedFromIt() {
        String url = "jdbc:sqlserver://localhost:1433;databaseName=Sales;username=ann;password=p%40ss";
        assertArrayEquals(new String[]{"ann", "p@ss"}, Constants.getConnectionCredentials(url));
        assertArrayEquals(new String[]{null, null}, Constants.getConnectionCredentials("jdbc:oracle:thin:@db:1521/XE;user=sys"));
        assertEquals("jdbc:sqlserver://localhost:1433;databaseName=Sales",
                Constants.stripCredentialsFromConnectionString(url));
        assertEquals("Server=x;Db=c", Constants.stripCredentialsFromConnectionString("Server=x;USER=a;Password=b;Db=c;"));
    }
}
