/*
 * A generated document: its bytes, or one image per page for image output, with the page count,
 * the imports read, the issues found and the guid and tag of the request. The file-system
 * repository stores it as XML through JAXB field access.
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
 * Document
 * A generated document.
 */
@XmlRootElement(name = "Document")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class Document implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * request guid
     */
    @XmlElement(name = "Guid")
    private String guid;

    /**
     * caller's tag
     */
    @XmlElement(name = "Tag")
    private String tag;

    /**
     * output format
     */
    @XmlElement(name = "OutputFormat")
    private String outputFormat;

    /**
     * document bytes
     */
    @XmlElement(name = "Data")
    private byte[] data;

    /**
     * page images
     */
    @XmlElementWrapper(name = "Pages")
    @XmlElement(name = "Page")
    private byte[][] pages;

    /**
     * number of pages
     */
    @XmlElement(name = "NumberOfPages")
    private int numberOfPages;

    /**
     * imports read
     */
    @XmlElementWrapper(name = "ImportInfo")
    @XmlElement(name = "Import")
    private ImportMetrics[] importInfo;

    /**
     * issues found
     */
    @XmlElementWrapper(name = "Errors")
    @XmlElement(name = "Issue")
    private Issue[] errors;

    /**
     * @return request guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * @param guid request guid
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * @return caller's tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param tag caller's tag
     */
    public void setTag(String tag) {
        this.tag = tag;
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
     * @return document bytes
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @param data document bytes
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * @return page images
     */
    public byte[][] getPages() {
        return pages;
    }

    /**
     * @param pages page images
     */
    public void setPages(byte[][] pages) {
        this.pages = pages;
    }

    /**
     * @return number of pages
     */
    public int getNumberOfPages() {
        return numberOfPages;
    }

    /**
     * @param numberOfPages number of pages
     */
    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    /**
     * @return imports read
     */
    public ImportMetrics[] getImportInfo() {
        return importInfo;
    }

    /**
     * @param importInfo imports read
     */
    public void setImportInfo(ImportMetrics[] importInfo) {
        this.importInfo = importInfo;
    }

    /**
     * @return issues found
     */
    public Issue[] getErrors() {
        return errors;
    }

    /**
     * @param errors issues found
     */
    public void setErrors(Issue[] errors) {
        this.errors = errors;
    }
}
