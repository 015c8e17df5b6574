/*
 * The versions a running server reports: its REST API, the report engine and the service build.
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
 * VersionInfo
 * Version numbers of the server and its parts.
 */
@XmlRootElement(name = "VersionInfo")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class VersionInfo implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * REST API version
     */
    @XmlElement(name = "ServerApiVersion")
    private String serverApiVersion;

    /**
     * report engine version
     */
    @XmlElement(name = "EngineVersion")
    private String engineVersion;

    /**
     * service build version
     */
    @XmlElement(name = "ServiceVersion")
    private String serviceVersion;

    /**
     * @return rEST API version
     */
    public String getServerApiVersion() {
        return serverApiVersion;
    }

    /**
     * @param serverApiVersion rEST API version
     */
    public void setServerApiVersion(String serverApiVersion) {
        this.serverApiVersion = serverApiVersion;
    }

    /**
     * @return report engine version
     */
    public String getEngineVersion() {
        return engineVersion;
    }

    /**
     * @param engineVersion report engine version
     */
    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    /**
     * @return service build version
     */
    public String getServiceVersion() {
        return serviceVersion;
    }

    /**
     * @param serviceVersion service build version
     */
    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }
}
