/*
 * A template as the version 1 API takes it: the template by data or Uri, the output format, an
 * optional licence key, its datasources, and whether the document is generated at once or queued.
 */
package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * TemplateV1
 * A template request, version 1.
 */
@XmlRootElement(name = "Template")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class TemplateV1 implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * template data
     */
    @XmlElement(name = "Data")
    private byte[] data;

    /**
     * location of the template
     */
    @XmlElement(name = "Uri")
    private String uri;

    /**
     * output format
     */
    @XmlElement(name = "OutputFormat")
    private String outputFormat;

    /**
     * licence key
     */
    @XmlElement(name = "License")
    private String license;

    /**
     * true to queue the document
     */
    @XmlElement(name = "Async")
    private boolean async;

    /**
     * datasources
     */
    @XmlElementWrapper(name = "Datasources")
    @XmlElement(name = "Datasource")
    private DatasourceV1[] datasources;

    /**
     * @return template data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @param data template data
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * @return location of the template
     */
    public String getUri() {
        return uri;
    }

    /**
     * @param uri location of the template
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * @return output format
     */
    public String getOutputFormat() {
        return outputFormat;
    }

    /**
     * @param outputFormat output format
     */
    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    /**
     * @return licence key
     */
    public String getLicense() {
        return license;
    }

    /**
     * @param license licence key
     */
    public void setLicense(String license) {
        this.license = license;
    }

    /**
     * @return true to queue the document
     */
    public boolean isAsync() {
        return async;
    }

    /**
     * @param async true to queue the document
     */
    public void setAsync(boolean async) {
        this.async = async;
    }

    /**
     * @return datasources
     */
    public DatasourceV1[] getDatasources() {
        return datasources;
    }

    /**
     * @param datasources datasources
     */
    public void setDatasources(DatasourceV1[] datasources) {
        this.datasources = datasources;
    }
}
