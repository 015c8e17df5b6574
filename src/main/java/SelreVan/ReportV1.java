/*
 * A document as the version 1 API returns it.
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
 * ReportV1
 * A generated document, version 1.
 */
@XmlRootElement(name = "Report")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class ReportV1 implements Serializable {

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
     * Default Constructor
     */
    public ReportV1() {}

    /**
     * Creates a version 1 report from a document.
     * @param document the document
     */
    public ReportV1(Document document) {
        guid = document.getGuid();
        tag = document.getTag();
        data = document.getData();
        pages = document.getPages();
        numberOfPages = document.getNumberOfPages();
    }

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
}
