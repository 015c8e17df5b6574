/*
 * Holds one datasource's settings and inline data for mapping into a template, serialized to XML
 * through JAXB field access and to JSON with upper-camel-case property names. Beyond the default
 * constructor and plain accessors, a converting constructor builds an instance from a
 * DatasourceV1. It folds that object's separate URI, credential and token settings into one
 * semicolon-separated connection string. The setters store values as given and check nothing, so
 * fields need not agree with one another.
 */
package SelreVan;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

import net.evsavo.util.StringUtils;

/**
 * Datasource
 * Contains data and metadata on a datasource item to be mapped into the template.
 */
@XmlRootElement(name = "Datasource")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class Datasource implements Serializable{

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
     * type of the datasource
     */
    @XmlElement(name = "Type")
    private String type;

    /**
     * class name of the datasource
     */
    @XmlElement(name = "ClassName")
    private String className;

    /**
     * connection string (e.g. sql URL) for the datasource  (optional)
     */
    @XmlElement(name = "ConnectionString")
    private String connectionString;

    /**
     * connection string for the schema of the datasource  (optional)
     */
    @XmlElement(name = "SchemaConnectionString")
    private String schemaConnectionString;

    /**
     * data if being passed in read as XML or JSON
     */
    @XmlElement(name = "Data")
    private byte[] data;

    /**
     * schema data if being passed in
     */
    @XmlElement(name = "SchemaData")
    private byte[] schemaData;

    /**
     * datasets for this datasource
     */
    @XmlElementWrapper(name = "Datasets")
    @XmlElement(name = "Dataset")
    private DataSet[] datasets;

    /**
     * Manager workspace name
     */
    @XmlElement(name = "ManagerWorkspace")
    private String managerWorkspace;

    /**
     * Manager access token from the request's X-MANAGER-ACCESS-TOKEN header, kept with the queued
     * request so that its job fetches the datasource with that request's token; not read from or
     * written to JSON
     */
    @JsonIgnore
    @XmlElement(name = "ManagerAccessToken")
    private String managerAccessToken;


    /**
     * Default Constructor
     */
    public Datasource() {}

    /**
     * Creates a datasource from a version 1 datasource.
     * @param src the version 1 datasource
     */
    public Datasource(DatasourceV1 src){
        // Name, type and class name are copied unchanged. src must be non-null, and src.getType()
        // must be non-null too, because equals is called on it below.
        name = src.getName();
        type = src.getType();
        className = src.getClassName();

        if (StringUtils.isNullOrEmpty(src.getConnectionString()) && !StringUtils.isNullOrEmpty(src.getUri()))
            connectionString = String.format("Url=%s", src.getUri());
        else
            connectionString = src.getConnectionString();

        // The arrays returned by src are stored directly; no copy is made here.
        data = src.getData();
        schemaData = src.getSchemaData();
        // Datasets start as an empty array rather than null, so a converted instance can be
        // iterated without a null check.
        datasets = new DataSet[0];

        // Only types "xml" and "xml2" get a schema connection string; any other type leaves it
        // null. The comparison is case-sensitive, so "XML" does not match.
        if (src.getType().equals("xml") || src.getType().equals("xml2")) {
            // Same rule as the main connection string: an explicit schema string wins, and
            // otherwise a non-empty schema URI becomes "Url=<schema uri>".
            if (StringUtils.isNullOrEmpty(src.getSchemaConnectionString()) && !StringUtils.isNullOrEmpty(src.getSchemaUri()))
                schemaConnectionString = String.format("Url=%s", src.getSchemaUri());
            else
                schemaConnectionString = src.getSchemaConnectionString();
        }

        // build the connection string from the individual settings
        if (!StringUtils.isNullOrEmpty(src.getConnectionString()) || data != null)
            return;
        // Reached only when no connection string and no inline data were given, so a URI keeps
        // the credentials and tokens set beside it. Each present setting is appended as Key=value
        // followed by a semicolon, e.g. URI u, username user1 and nothing else gives
        // "Url=u;Username=user1;".
        StringBuilder connectionStringBuilder = new StringBuilder(String.format("Url=%s;", src.getUri()));
        if (!StringUtils.isNullOrEmpty(src.getUsername()))
            connectionStringBuilder.append(String.format("Username=%s;", src.getUsername()));
        if (!StringUtils.isNullOrEmpty(src.getPassword()))
            connectionStringBuilder.append(String.format("Password=%s;", src.getPassword()));
        if (!StringUtils.isNullOrEmpty(src.getDomain()))
            connectionStringBuilder.append(String.format("Domain=%s;", src.getDomain()));
        if (!StringUtils.isNullOrEmpty(src.getODataVersion()))
            connectionStringBuilder.append(String.format("Version=%s;", src.getODataVersion()));
        // Both token getters map to the same Token key. The plain token takes precedence, and the
        // access token is used only when it is null or empty, so at most one Token entry is
        // written.
        if (!StringUtils.isNullOrEmpty(src.getSalesforceToken()))
            connectionStringBuilder.append(String.format("Token=%s;", src.getSalesforceToken()));
        else if (!StringUtils.isNullOrEmpty(src.getSalesforceAccessToken()))
            connectionStringBuilder.append(String.format("Token=%s;", src.getSalesforceAccessToken()));
        if (!StringUtils.isNullOrEmpty(src.getSalesforceSoapEndpoint()))
            connectionStringBuilder.append(String.format("Endpoint=%s;", src.getSalesforceSoapEndpoint()));
        // The result always begins with the Url entry, so after this line the connection string is
        // never empty.
        connectionString = connectionStringBuilder.toString();
    }

    /**
     * @return current datasource name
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
     * @return current datasource type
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
     * @return current datasource class name
     */
    public String getClassName() {
        return className;
    }

    /**
     * @param className datasource class name
     */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * @return current datasource connectionString
     */
    public String getConnectionString() {
        return connectionString;
    }

    /**
     * @param connectionString datasource connectionString
     */
    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    /**
     * @return current datasource schemaConnectionString
     */
    public String getSchemaConnectionString() {
        return schemaConnectionString;
    }

    /**
     * @param schemaConnectionString datasource schemaConnectionString
     */
    public void setSchemaConnectionString(String schemaConnectionString) {
        this.schemaConnectionString = schemaConnectionString;
    }

    /**
     * @return current data
     */
    public byte[] getData() {
        // Returns the stored array itself, so a caller that modifies it changes this object's
        // data.
        return data;
    }

    /**
     * @param data input data
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * @return current schema data
     */
    public byte[] getSchemaData() {
        return schemaData;
    }

    /**
     * @param schemaData schema data
     */
    public void setSchemaData(byte[] schemaData) {
        this.schemaData = schemaData;
    }

    /**
     * @return current datasets
     */
    public DataSet[] getDatasets() {
        return datasets;
    }

    /**
     * @param datasets datasets
     */
    public void setDatasets(DataSet[] datasets) {
        // The reference is stored as given; passing null replaces the empty array set by the
        // converting constructor.
        this.datasets = datasets;
    }

    /**
     * @return current Manager workspace name
     */
    public String getManagerWorkspace() {
        // The converting constructor never sets this value, so it stays null on converted
        // instances until set here.
        return managerWorkspace;
    }

    /**
     * @param managerWorkspace Manager workspace name
     */
    public void setManagerWorkspace(String managerWorkspace) {
        this.managerWorkspace = managerWorkspace;
    }

    /**
     * @return the manager access token sent with the request, or null
     */
    public String getManagerAccessToken() {
        return managerAccessToken;
    }

    /**
     * @param managerAccessToken the manager access token sent with the request
     */
    public void setManagerAccessToken(String managerAccessToken) {
        this.managerAccessToken = managerAccessToken;
    }


}
