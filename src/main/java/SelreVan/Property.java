/*
 * One name and value handed to the report engine's properties before a document is generated.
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
 * Property
 * A report engine property.
 */
@XmlRootElement(name = "Property")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class Property implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * property name
     */
    @XmlElement(name = "Name")
    private String name;

    /**
     * property value
     */
    @XmlElement(name = "Value")
    private String value;

    /**
     * @return property name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name property name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return property value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value property value
     */
    public void setValue(String value) {
        this.value = value;
    }
}
