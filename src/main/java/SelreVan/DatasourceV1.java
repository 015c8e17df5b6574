/*
 * A datasource as the version 1 API takes it: location, credentials and tokens as separate
 * settings, which Datasource folds into one connection string.
 */
package SelreVan;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * DatasourceV1
 * A datasource, version 1.
 */
@XmlRootElement(name = "Datasource")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class DatasourceV1 implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * datasource name
     */
    @XmlElement(name = "Name")
    private String name;

    /**
     * datasource type
     */
    @XmlElement(name = "Type")
    private String type;

    /**
     * class name of the datasource
     */
    @XmlElement(name = "ClassName")
    private String className;

    /**
     * connection string
     */
    @XmlElement(name = "ConnectionString")
    private String connectionString;

    /**
     * location of the data
     */
    @XmlElement(name = "Uri")
    private String uri;

    /**
     * inline data
     */
    @XmlElement(name = "Data")
    private byte[] data;

    /**
     * inline schema
     */
    @XmlElement(name = "SchemaData")
    private byte[] schemaData;

    /**
     * connection string of the schema
     */
    @XmlElement(name = "SchemaConnectionString")
    private String schemaConnectionString;

    /**
     * location of the schema
     */
    @XmlElement(name = "SchemaUri")
    private String schemaUri;

    /**
     * user name
     */
    @XmlElement(name = "Username")
    private String username;

    /**
     * password
     */
    @XmlElement(name = "Password")
    private String password;

    /**
     * domain
     */
    @XmlElement(name = "Domain")
    private String domain;

    /**
     * OData protocol version
     */
    @XmlElement(name = "ODataVersion")
    @JsonProperty("ODataVersion")
    private String oDataVersion;

    /**
     * Salesforce token
     */
    @XmlElement(name = "SalesforceToken")
    private String salesforceToken;

    /**
     * Salesforce access token
     */
    @XmlElement(name = "SalesforceAccessToken")
    private String salesforceAccessToken;

    /**
     * Salesforce SOAP endpoint
     */
    @XmlElement(name = "SalesforceSoapEndpoint")
    private String salesforceSoapEndpoint;

    /**
     * @return datasource name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name datasource name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return datasource type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type datasource type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return class name of the datasource
     */
    public String getClassName() {
        return className;
    }

    /**
     * @param className class name of the datasource
     */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * @return connection string
     */
    public String getConnectionString() {
        return connectionString;
    }

    /**
     * @param connectionString connection string
     */
    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    /**
     * @return location of the data
     */
    public String getUri() {
        return uri;
    }

    /**
     * @param uri location of the data
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * @return inline data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @param data inline data
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * @return inline schema
     */
    public byte[] getSchemaData() {
        return schemaData;
    }

    /**
     * @param schemaData inline schema
     */
    public void setSchemaData(byte[] schemaData) {
        this.schemaData = schemaData;
    }

    /**
     * @return connection string of the schema
     */
    public String getSchemaConnectionString() {
        return schemaConnectionString;
    }

    /**
     * @param schemaConnectionString connection string of the schema
     */
    public void setSchemaConnectionString(String schemaConnectionString) {
        this.schemaConnectionString = schemaConnectionString;
    }

    /**
     * @return location of the schema
     */
    public String getSchemaUri() {
        return schemaUri;
    }

    /**
     * @param schemaUri location of the schema
     */
    public void setSchemaUri(String schemaUri) {
        this.schemaUri = schemaUri;
    }

    /**
     * @return user name
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username user name
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @param domain domain
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * @return oData protocol version
     */
    public String getODataVersion() {
        return oDataVersion;
    }

    /**
     * @param oDataVersion oData protocol version
     */
    public void setODataVersion(String oDataVersion) {
        this.oDataVersion = oDataVersion;
    }

    /**
     * @return salesforce token
     */
    public String getSalesforceToken() {
        return salesforceToken;
    }

    /**
     * @param salesforceToken salesforce token
     */
    public void setSalesforceToken(String salesforceToken) {
        this.salesforceToken = salesforceToken;
    }

    /**
     * @return salesforce access token
     */
    public String getSalesforceAccessToken() {
        return salesforceAccessToken;
    }

    /**
     * @param salesforceAccessToken salesforce access token
     */
    public void setSalesforceAccessToken(String salesforceAccessToken) {
        this.salesforceAccessToken = salesforceAccessToken;
    }

    /**
     * @return salesforce SOAP endpoint
     */
    public String getSalesforceSoapEndpoint() {
        return salesforceSoapEndpoint;
    }

    /**
     * @param salesforceSoapEndpoint salesforce SOAP endpoint
     */
    public void setSalesforceSoapEndpoint(String salesforceSoapEndpoint) {
        this.salesforceSoapEndpoint = salesforceSoapEndpoint;
    }
}
