/*
 * One import (a sub-template or image) the report engine read while it generated a document,
 * listed when the template asks for imports to be tracked.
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
 * ImportMetrics
 * An import read during generation.
 */
@XmlRootElement(name = "ImportMetrics")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class ImportMetrics implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * location of the import
     */
    @XmlElement(name = "Path")
    private String path;

    /**
     * Default Constructor
     */
    public ImportMetrics() {}

    /**
     * Creates one entry per import the engine listed, in the same order.
     * @param imports the engine's import list
     * @return the entries
     */
    public static ImportMetrics[] Factory(String[] imports) {
        ImportMetrics[] metrics = new ImportMetrics[imports.length];
        for (int i = 0; i < imports.length; i++) {
            metrics[i] = new ImportMetrics();
            metrics[i].path = imports[i];
        }
        return metrics;
    }

    /**
     * @return location of the import
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path location of the import
     */
    public void setPath(String path) {
        this.path = path;
    }
}
