/*
 * An error met while a request was handled or a job ran, kept as the exception's class name and
 * message. The repository files an error whose type is the engine's LicenseException as a licence
 * error, any other as a plain error.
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
 * ServiceError
 * Type and message of an error.
 */
@XmlRootElement(name = "ServiceError")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class ServiceError implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * fully qualified class name of the exception
     */
    @XmlElement(name = "Type")
    private String type;

    /**
     * message of the exception
     */
    @XmlElement(name = "Message")
    private String message;

    /**
     * Default Constructor
     */
    public ServiceError() {}

    /**
     * Creates an error from an exception.
     * @param t the exception
     */
    public ServiceError(Throwable t) {
        type = t.getClass().getName();
        message = t.getMessage();
    }

    /**
     * @return fully qualified class name of the exception
     */
    public String getType() {
        return type;
    }

    /**
     * @param type fully qualified class name of the exception
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return message of the exception
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message message of the exception
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
