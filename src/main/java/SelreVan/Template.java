/*
 * A request to generate a document, a tag tree or metrics from a template: the template by data
 * or connection string, the output format, the datasources, properties and parameters, the
 * printer settings for printed output, and the licence key the request came with. The
 * file-system repository stores it as XML through JAXB field access while the job waits, so the
 * licence key travels with it to the worker. A converting constructor builds one from a
 * TemplateV1.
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
 * Template
 * Contains a template and the settings for processing it.
 */
@XmlRootElement(name = "Template")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class Template implements Serializable {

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
     * caller's tag, returned with the result
     */
    @XmlElement(name = "Tag")
    private String tag;

    /**
     * licence key
     */
    @XmlElement(name = "License")
    private String license;

    /**
     * template data
     */
    @XmlElement(name = "Data")
    private byte[] data;

    /**
     * connection string of the template (used when Data is not set)
     */
    @XmlElement(name = "ConnectionString")
    private String connectionString;

    /**
     * template format (docx, xlsx, pptx; anything else is a plain template)
     */
    @XmlElement(name = "Format")
    private String format;

    /**
     * output format
     */
    @XmlElement(name = "OutputFormat")
    private String outputFormat;

    /**
     * template version
     */
    @XmlElement(name = "Version")
    private String version;

    /**
     * timeout in seconds
     */
    @XmlElement(name = "Timeout")
    private int timeout;

    /**
     * error tracking level
     */
    @XmlElement(name = "TrackErrors")
    private int trackErrors;

    /**
     * true to list the imports read
     */
    @XmlElement(name = "TrackImports")
    private boolean trackImports;

    /**
     * datasources
     */
    @XmlElementWrapper(name = "Datasources")
    @XmlElement(name = "Datasource")
    private Datasource[] datasources;

    /**
     * report engine properties
     */
    @XmlElementWrapper(name = "Properties")
    @XmlElement(name = "Property")
    private Property[] properties;

    /**
     * template parameters
     */
    @XmlElementWrapper(name = "Parameters")
    @XmlElement(name = "Parameter")
    private Parameter[] parameters;

    /**
     * printer for printed output
     */
    @XmlElement(name = "MainPrinter")
    private String mainPrinter;

    /**
     * printer for the first page
     */
    @XmlElement(name = "FirstPagePrinter")
    private String firstPagePrinter;

    /**
     * print job name
     */
    @XmlElement(name = "PrinterJobName")
    private String printerJobName;

    /**
     * number of copies
     */
    @XmlElement(name = "PrintCopies")
    private int printCopies;

    /**
     * duplex mode (simplex, horizontal or vertical)
     */
    @XmlElement(name = "PrintDuplex")
    private String printDuplex;

    /**
     * address called when the job is done
     */
    @XmlElement(name = "Callback")
    private String callback;

    /**
     * Default Constructor
     */
    public Template() {}

    /**
     * Creates a template from a version 1 template. A Uri becomes the connection string, and
     * each datasource is converted by Datasource(DatasourceV1).
     * @param src the version 1 template
     */
    public Template(TemplateV1 src) {
        data = src.getData();
        connectionString = src.getUri();
        outputFormat = src.getOutputFormat();
        license = src.getLicense();
        if (src.getDatasources() != null) {
            datasources = new Datasource[src.getDatasources().length];
            for (int i = 0; i < datasources.length; i++)
                datasources[i] = new Datasource(src.getDatasources()[i]);
        }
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
     * @return caller's tag, returned with the result
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param tag caller's tag, returned with the result
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @return licence key
     */
    public String getLicenseFromHeader() {
        return license;
    }

    /**
     * @param license licence key
     */
    public void setLicense(String license) {
        this.license = license;
    }

    /**
     * @return template data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @param data template data
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * @return connection string of the template (used when Data is not set)
     */
    public String getConnectionString() {
        return connectionString;
    }

    /**
     * @param connectionString connection string of the template (used when Data is not set)
     */
    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    /**
     * @return template format (docx, xlsx, pptx; anything else is a plain template)
     */
    public String getFormat() {
        return format;
    }

    /**
     * @param format template format (docx, xlsx, pptx; anything else is a plain template)
     */
    public void setFormat(String format) {
        this.format = format;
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
     * @return template version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version template version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return timeout in seconds
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * @param timeout timeout in seconds
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * @return error tracking level
     */
    public int getTrackErrors() {
        return trackErrors;
    }

    /**
     * @param trackErrors error tracking level
     */
    public void setTrackErrors(int trackErrors) {
        this.trackErrors = trackErrors;
    }

    /**
     * @return true to list the imports read
     */
    public boolean isTrackImports() {
        return trackImports;
    }

    /**
     * @param trackImports true to list the imports read
     */
    public void setTrackImports(boolean trackImports) {
        this.trackImports = trackImports;
    }

    /**
     * @return datasources
     */
    public Datasource[] getDatasources() {
        return datasources;
    }

    /**
     * @param datasources datasources
     */
    public void setDatasources(Datasource[] datasources) {
        this.datasources = datasources;
    }

    /**
     * @return report engine properties
     */
    public Property[] getProperties() {
        return properties;
    }

    /**
     * @param properties report engine properties
     */
    public void setProperties(Property[] properties) {
        this.properties = properties;
    }

    /**
     * @return template parameters
     */
    public Parameter[] getParameters() {
        return parameters;
    }

    /**
     * @param parameters template parameters
     */
    public void setParameters(Parameter[] parameters) {
        this.parameters = parameters;
    }

    /**
     * @return printer for printed output
     */
    public String getMainPrinter() {
        return mainPrinter;
    }

    /**
     * @param mainPrinter printer for printed output
     */
    public void setMainPrinter(String mainPrinter) {
        this.mainPrinter = mainPrinter;
    }

    /**
     * @return printer for the first page
     */
    public String getFirstPagePrinter() {
        return firstPagePrinter;
    }

    /**
     * @param firstPagePrinter printer for the first page
     */
    public void setFirstPagePrinter(String firstPagePrinter) {
        this.firstPagePrinter = firstPagePrinter;
    }

    /**
     * @return print job name
     */
    public String getPrinterJobName() {
        return printerJobName;
    }

    /**
     * @param printerJobName print job name
     */
    public void setPrinterJobName(String printerJobName) {
        this.printerJobName = printerJobName;
    }

    /**
     * @return number of copies
     */
    public int getPrintCopies() {
        return printCopies;
    }

    /**
     * @param printCopies number of copies
     */
    public void setPrintCopies(int printCopies) {
        this.printCopies = printCopies;
    }

    /**
     * @return duplex mode (simplex, horizontal or vertical)
     */
    public String getPrintDuplex() {
        return printDuplex;
    }

    /**
     * @param printDuplex duplex mode (simplex, horizontal or vertical)
     */
    public void setPrintDuplex(String printDuplex) {
        this.printDuplex = printDuplex;
    }

    /**
     * @return address called when the job is done
     */
    public String getCallback() {
        return callback;
    }

    /**
     * @param callback address called when the job is done
     */
    public void setCallback(String callback) {
        this.callback = callback;
    }
}
