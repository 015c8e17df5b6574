/*
 * The tag tree of a template as XML, with the guid and tag of the request it answers.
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
 * TagTree
 * Tag tree of a template.
 */
@XmlRootElement(name = "TagTree")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class TagTree implements Serializable {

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
     * tag tree XML
     */
    @XmlElement(name = "Xml")
    private byte[] xml;

    /**
     * Default Constructor
     */
    public TagTree() {}

    /**
     * Creates the tag tree of a template.
     * @param template the scanned template
     * @param xml the tag tree XML
     */
    public TagTree(Template template, byte[] xml) {
        guid = template.getGuid();
        tag = template.getTag();
        this.xml = xml;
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
     * @return tag tree XML
     */
    public byte[] getXml() {
        return xml;
    }

    /**
     * @param xml tag tree XML
     */
    public void setXml(byte[] xml) {
        this.xml = xml;
    }
}
