/*
 * The result of analysing a template, with the guid and tag of the request it answers.
 */
package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

import net.evsavo.xmlreport.TemplateInfo;

/**
 * Metrics
 * Metrics of a template.
 */
@XmlRootElement(name = "Metrics")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class Metrics implements Serializable {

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
     * Default Constructor
     */
    public Metrics() {}

    /**
     * Creates the metrics of a template.
     * @param template the analysed template
     * @param info the engine's analysis
     */
    public Metrics(Template template, TemplateInfo info) {
        guid = template.getGuid();
        tag = template.getTag();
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
}
