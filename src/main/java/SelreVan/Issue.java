/*
 * A problem the report engine met while it generated a document, returned with the document.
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
 * Issue
 * A problem found in a template or its data.
 */
@XmlRootElement(name = "Issue")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class Issue implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * issue text
     */
    @XmlElement(name = "Message")
    private String message;

    /**
     * Default Constructor
     */
    public Issue() {}

    /**
     * Creates an issue from one the engine reported.
     * @param issue the engine's issue
     */
    public Issue(net.evsavo.xmlreport.errorhandling.Issue issue) {
        message = issue.getMessage();
    }

    /**
     * @return issue text
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message issue text
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
