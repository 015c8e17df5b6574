/*
 * Checks how Datasource(DatasourceV1) chooses its connection string: a given connection string is
 * kept unchanged, otherwise one is built from the Uri and the user settings as Key=value; pairs,
 * and a schema Uri is kept only for xml datasources.
 */
package SelreVan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * How a version 1 datasource becomes the datasource the report generator connects with.
 */
class DatasourceConversionTest {

    /**
     * Every input gets the name orders; null arguments leave the field unset.
     */
    private static DatasourceV1 source(String type, String uri, String connectionString) {
        DatasourceV1 v1 = new DatasourceV1();
        v1.setName("orders");
        v1.setType(type);
        v1.setUri(uri);
        v1.setConnectionString(connectionString);
        return v1;
    }

    @Test
    void connectionStringWinsOverUri() {
        Datasource ds = new Datasource(source("json", "https://h/orders", "Url=https://other"));
        assertEquals("Url=https://other", ds.getConnectionString());
        // An input with no datasets still yields an empty array, not null.
        assertEquals(0, ds.getDatasets().length);

        assertEquals("Url=https://h/orders;", new Datasource(source("json", "https://h/orders", null)).getConnectionString());
    }

    @Test
    void onlyXmlTypesTakeASchema() {
        DatasourceV1 xml = source("xml", "https://h/orders.xml", null);
        xml.setSchemaUri("https://h/orders.xsd");
        // The schema string gets no trailing semicolon, unlike the built main string.
        assertEquals("Url=https://h/orders.xsd", new Datasource(xml).getSchemaConnectionString());

        DatasourceV1 json = source("json", "https://h/orders", null);
        json.setSchemaUri("https://h/orders.xsd");
        assertNull(new Datasource(json).getSchemaConnectionString());
    }

    @Test
    void settingsBuildTheConnectionStringWhenNoneIsGiven() {
        DatasourceV1 sf = source("salesforce", null, null);
        sf.setUsername("ann");
        sf.setSalesforceToken("tok");
        // The access token is set but must not show up; only Username and Token follow the built
        // prefix.
        sf.setSalesforceAccessToken("ignored");
        assertTrue(new Datasource(sf).getConnectionString().endsWith(";Username=ann;Token=tok;"));

        DatasourceV1 odata = source("odata", "https://h/odata", null);
        odata.setUsername("ann");
        odata.setPassword("p");
        assertEquals("Url=https://h/odata;Username=ann;Password=p;", new Datasource(odata).getConnectionString());
    }
}
