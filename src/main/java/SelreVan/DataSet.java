/*
 * A named query run against the datasource that holds it; the report reads its rows under the
 * data set's name. Serialized like Datasource, to XML by JAXB field access and to JSON with
 * upper-camel-case names.
 */
package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * DataSet
 * A named query on a datasource.
 */
@XmlRootElement(name = "Dataset")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class DataSet implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * data set name
     */
    @XmlElement(name = "Name")
    private String name;

    /**
     * query selecting the data set's rows
     */
    @XmlElement(name = "Query")
    private String query;

    /**
     * Default Constructor
     */
    public DataSet() {}

    /**
     * @return data set name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name data set name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return query selecting the data set's rows
     */
    public String getQuery() {
        return query;
    }

    /**
     * @param query query selecting the data set's rows
     */
    public void setQuery(String query) {
        this.query = query;
    }
}
