/*
 * A named value handed to the template's parameters. The value carries its type, and reading it
 * converts the text to a number, a date or a boolean, so a value that does not parse as its type
 * fails the request.
 */
package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Parameter
 * A template parameter.
 */
@XmlRootElement(name = "Parameter")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class Parameter implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * parameter name
     */
    @XmlElement(name = "Name")
    private String name;

    /**
     * typed parameter value
     */
    @XmlElement(name = "Value")
    private ParameterValue value;

    /**
     * @return parameter name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name parameter name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return typed parameter value
     */
    public ParameterValue getValue() {
        return value;
    }

    /**
     * @param value typed parameter value
     */
    public void setValue(ParameterValue value) {
        this.value = value;
    }

    /**
     * A parameter's text and its type: number, date (yyyy-MM-dd), boolean, or text for any other
     * or no type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
    public static class ParameterValue implements Serializable {

        private static final long serialVersionUID = 1L;

        @XmlElement(name = "Type")
        private String type;

        @XmlElement(name = "Value")
        private String value;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * @return the value converted to its type
         * @throws ParseException if the text is not a value of its type
         */
        public Object getValue() throws ParseException {
            if (value == null || type == null)
                return value;
            switch (type.trim().toLowerCase(Locale.ROOT)) {
                case "number":
                    return NumberFormat.getInstance(Locale.ROOT).parse(value);
                case "date":
                    return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(value);
                case "boolean":
                    return Boolean.valueOf(value);
                default:
                    return value;
            }
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
