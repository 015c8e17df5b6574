/*
 * What is known of a generated document without its bytes, and the address to fetch them from.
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
 * DocumentMeta
 * Metadata of a generated document.
 */
@XmlRootElement(name = "DocumentMeta")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class DocumentMeta implements Serializable {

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
     * address of the document's file
     */
    @XmlElement(name = "Uri")
    private String uri;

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
     * @return address of the document's file
     */
    public String getUri() {
        return uri;
    }

    /**
     * @param uri address of the document's file
     */
    public void setUri(String uri) {
        this.uri = uri;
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
