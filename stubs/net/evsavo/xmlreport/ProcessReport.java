/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.InvalidImportException;
import net.evsavo.util.AccessProviders.models.ICacheHandler;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.errorhandling.Issue;

/**
 * One report run. The stand-in lays out nothing: processSetup reads the template and
 * processComplete writes its bytes to the output as a one-page report. Every licence key it is
 * given is refused with a LicenseException.
 */
public class ProcessReport {

    public static class Properties {
        private final Map<String, String> values = new HashMap<>();

        public void set(String name, String value) {
            values.put(name, value);
        }
    }

    public static class ErrorInfo {
        private final List<Issue> errors = new ArrayList<>();

        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        public List<Issue> getErrors() {
            return errors;
        }
    }

    private final InputStream template;
    private final OutputStream output;
    private final Properties properties = new Properties();
    private final ErrorInfo errorInfo = new ErrorInfo();
    private boolean trackImports;
    private byte[] templateData;
    private int numPages;

    protected ProcessReport(InputStream template, OutputStream output) throws SetupException {
        if (template == null)
            throw new SetupException("No template to process.");
        this.template = template;
        this.output = output;
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static void applyLicenseKey(String key) {
        refuseLicense(key);
    }

    private static void refuseLicense(String key) {
        if (key != null && !key.isEmpty())
            throw new LicenseException("The engine stand-in accepts no licence key.");
    }

    public static TemplateInfo getTemplateMetrics(InputStream template, boolean trackErrors, boolean trackImports, String license) {
        refuseLicense(license);
        return new TemplateInfo();
    }

    public static void getTagTree(InputStream template, OutputStream tree, String license) throws IOException {
        refuseLicense(license);
        tree.write("<TagTree/>".getBytes(StandardCharsets.UTF_8));
    }

    public static void readInPropertiesFile() {
    }

    public static void shutdown() {
    }

    public Properties getProperties() {
        return properties;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public void setLicense(String key) {
        refuseLicense(key);
    }

    public void setTimeout(int seconds) {
    }

    public void setTrackImports(boolean trackImports) {
        this.trackImports = trackImports;
    }

    public boolean isTrackImports() {
        return trackImports;
    }

    /** The stand-in follows no imports, so none are ever listed. */
    public String[] getImportInfo() {
        return new String[0];
    }

    public void setTrackErrors(int trackErrors) {
    }

    public void setTemplateVersion(int version) {
    }

    public void setHyphenate(int hyphenate) {
    }

    public void setCopyMetadata(int copyMetadata) {
    }

    public void setParameters(Map<String, Object> parameters) {
    }

    public void processSetup(int templateFormat, ICacheHandler cache) throws AlreadyProcessedException, IOException {
        if (templateData != null)
            throw new AlreadyProcessedException("Setup has already run.");
        templateData = template.readAllBytes();
    }

    public void processData(Map<String, DataSourceProvider> dataProviders) throws AlreadyProcessedException, InvalidImportException {
        if (numPages > 0)
            throw new AlreadyProcessedException("The report is complete.");
    }

    public void processComplete() throws AlreadyProcessedException, IOException {
        if (templateData == null || numPages > 0)
            throw new AlreadyProcessedException("Setup has not run or the report is complete.");
        writePages(templateData);
        numPages = 1;
    }

    protected void writePages(byte[] data) throws IOException {
        output.write(data);
    }

    public int getNumPages() {
        return numPages;
    }

    public OutputStream getReport() {
        return output;
    }

    public void close() {
        try {
            output.close();
        } catch (IOException ignored) {
        }
    }

    protected static OutputStream buffer() {
        return new ByteArrayOutputStream();
    }
}
