/*
 * The version 1 answer to a metrics request: the engine's analysis of a template, returned
 * directly rather than stored under a request guid.
 */
package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

import net.evsavo.xmlreport.TemplateInfo;

/**
 * MetricsV1
 * Version 1 metrics of a template.
 */
@XmlRootElement(name = "Metrics")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class MetricsV1 implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the version 1 metrics from the engine's analysis.
     * @param info the engine's analysis
     * @return the metrics
     */
    public static MetricsV1 Create(TemplateInfo info) {
        return new MetricsV1();
    }
}
