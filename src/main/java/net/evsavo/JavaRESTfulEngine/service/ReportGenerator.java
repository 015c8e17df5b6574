/*
 * Turns a request Template into a rendered Document, or into null when anything fails. generate
 * loads the optional post processor, stamps a start time when performance logging is on, and calls
 * generateDocument. generateDocument reads the template bytes, picks a ProcessReport from the
 * output format, then runs setup, data binding and completion in that order. generate then copies
 * the output bytes (or image pages) into a Document, runs the post processor, logs timings and
 * saves the result through the repository. Failures are saved as a ServiceError against the
 * template. State shared across calls is the loaded post processor and the static lookup tables
 * that map request strings to engine codes and process classes.
 */
package net.evsavo.JavaRESTfulEngine.service;

import FluentCustomProcessing.CustomDocument;
import FluentCustomProcessing.IDocumentPostProcessor;

import SelreVan.DataSet;
import SelreVan.Datasource;
import SelreVan.Document;
import SelreVan.DocumentPerformance;
import SelreVan.FileExtension;
import SelreVan.ImportMetrics;
import SelreVan.Issue;
import SelreVan.Parameter;
import SelreVan.Property;
import SelreVan.ServiceError;
import SelreVan.Template;

import jakarta.ws.rs.BadRequestException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.evsavo.JavaRESTfulEngine.Controller.ControllerBase;
import net.evsavo.JavaRESTfulEngine.PropertiesCache;
import net.evsavo.JavaRESTfulEngine.config.SpringBeanProvider;
import net.evsavo.JavaRESTfulEngine.dto.ManagerDataSourceResponse;
import net.evsavo.JavaRESTfulEngine.util.Constants;
import net.evsavo.JavaRESTfulEngine.util.Container;
import net.evsavo.JavaRESTfulEngine.util.DataContractReadException;
import net.evsavo.JavaRESTfulEngine.util.FileSystemUtils;
import net.evsavo.JavaRESTfulEngine.util.RetryHelper;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.dataset.DataSetDataSource;
import net.evsavo.datasource.dom4j.Dom4jDataSource;
import net.evsavo.datasource.jdbc.JdbcDataSource;
import net.evsavo.datasource.json.JsonDataSource;
import net.evsavo.datasource.jsonxpath.JsonXpathDataSource;
import net.evsavo.datasource.odata.ODataDataSource;
import net.evsavo.datasource.salesforce.SalesForceDataSource;
import net.evsavo.datasource.xml.SaxonDataSource;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.printer.PrinterConfiguration;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.AccessProviders.protocols.BasicAccessProvider;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.AlreadyProcessedException;
import net.evsavo.xmlreport.ProcessCsv;
import net.evsavo.xmlreport.ProcessDocx;
import net.evsavo.xmlreport.ProcessHtml;
import net.evsavo.xmlreport.ProcessImage;
import net.evsavo.xmlreport.ProcessPDFA;
import net.evsavo.xmlreport.ProcessPDFUA;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessPostScript;
import net.evsavo.xmlreport.ProcessPptx;
import net.evsavo.xmlreport.ProcessPrinter;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ProcessRtf;
import net.evsavo.xmlreport.ProcessTxt;
import net.evsavo.xmlreport.ProcessXlsx;
import net.evsavo.xmlreport.SetupException;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Report generator class
 */
public class ReportGenerator {

    /**
     * Shared by every call and null until setCustomProcessor loads it from the "postProcessor"
     * property; once set, generate passes every finished document through it and never reloads it.
     */
    private static IDocumentPostProcessor customProcessor;
    private static final Logger Log = LogManager.getLogger(ControllerBase.class);

    /**
     * Builds, configures and runs the engine process for one template and returns it with its
     * output still held in the process. Any Throwable is saved as a ServiceError and logged, any
     * partly built process is closed, and null is returned. Callers therefore test for null
     * instead of catching.
     */
    public static ProcessReport generateDocument(Template template)
    {
        ProcessReport report = null;

        try {
            // loadTemplate throws when the template has neither Data nor ConnectionString; that
            // lands in the catch below like any other failure.
            InputStream input = loadTemplate(template);
            // Trimming and lowercasing let " PDF " select the same process as "pdf"; a missing
            // format becomes "", which createProcess rejects as an invalid OutputFormat.
            String outputFormat = template.getOutputFormat() != null ? template.getOutputFormat().trim().toLowerCase() : "";
            // "prn" goes to a named printer and image formats go to ProcessImage. Everything else
            // writes into a fresh ByteArrayOutputStream, because generate later reads the result
            // bytes from that in-memory buffer.
            if ("prn".equals(outputFormat)) {
                report = createPrinterProcess(template, input);
            } else if ((isImageFormat(outputFormat))) {
                report = createImageProcess(outputFormat, template, input);
            } else {
                report = createProcess(outputFormat, input, new ByteArrayOutputStream());
            }

            // Template properties are copied onto the engine process one by one; entries with a
            // null name or null value are skipped silently.
            if (template.getProperties() != null)
            {
                for (Property property : template.getProperties())
                {
                    if (property.getName() != null && property.getValue() != null) {
                        report.getProperties().set(property.getName(), property.getValue());
                    }
                }
            }
            if (report == null) {
                throw new ReportGeneratorException(String.format("Invalid OutputFormat: [%1$s]", outputFormat));
            }
            // Timeout and import tracking are set before setup. The order setupProcess, then
            // applyDatasources, then processComplete is the order the engine process is driven
            // through; data can only be bound after setup has parsed the template.
            report.setTimeout(template.getTimeout());
            report.setTrackImports(template.isTrackImports());
            setupProcess(report, template);
            applyDatasources(report, template);
            report.processComplete();
            return report;
        } catch (Throwable t) {
            // Catching Throwable also turns Errors into a saved ServiceError, so the job's failure
            // is recorded against the template rather than escaping to the caller.
            ControllerBase.getRepository().saveError(template, new ServiceError(t));
            Log.error(String.format("Generate(template, %1$s)", template.getGuid()), t);
            if (report != null) {
                report.close();
            }
            return null;
        }
    }


    /**
     * Generates document from template.
     *
     * @param template a {@link SelreVan.Template}
     * @return a {@link SelreVan.Document}
     */
    public static Document generate( Template template)
    {
        // Declared outside the try so the catch can close a process that was built before the
        // failure.
        ProcessReport generatedReport = null;
        // Runs before the try block, so a post processor that cannot be loaded makes generate
        // throw a ReportGeneratorException instead of saving a ServiceError and returning null.
        setCustomProcessor();
        try {
            if (Log.isDebugEnabled()) {Log.debug(String.format("Generate(%1$s, %2$s)", template, template.getGuid()));}
            // With performance logging on, the job's perf record gets its GenerationStartTime. The
            // repository is asked first. A NotImplementedException means the repository does not
            // hold perf records, and the side file named from the guid plus the DocPerformance
            // extension is used instead.
            if(FileSystemUtils.PerfLogging) {
                try {
                    DocumentPerformance docPerf = ControllerBase.getRepository().getDocumentPerformanceObject(template.getGuid());
                    if (docPerf != null) {
                        docPerf.GenerationStartTime = new Timestamp(System.currentTimeMillis());
                        ControllerBase.getRepository().saveDocumentPerformanceObject(docPerf, template.getGuid());
                    } else {
                        if (Log.isWarnEnabled()) {
                            Log.warn(String.format("Skipping perf start timestamp guid=%1$s (perf side-file unavailable)", template.getGuid()));
                        }
                    }
                } catch (NotImplementedException ex) {
                        String perfFile = FileSystemUtils.getFullFilename(template.getGuid() + FileExtension.DocPerformance);
                        DocumentPerformance docPerf;
                        try {
                            // The side-file read is retried under the policy built from
                            // properties; if it still fails, the timestamp is skipped and the job
                            // goes on, logging whether the last error was retryable.
                            docPerf = RetryHelper.executeWithRetry(
                                    "ReportGenerator.perfRead",
                                    template.getGuid(),
                                    () -> FileSystemUtils.readDataContractFromFile(perfFile, DocumentPerformance.class),
                                    RetryHelper.RetryPolicy.fromProperties()
                            );
                        } catch (DataContractReadException readEx) {
                            Log.warn(String.format("Skipping perf timestamp update guid=%1$s file=%2$s retryable=%3$s", template.getGuid(), perfFile, readEx.isRetryable()), readEx);
                            docPerf = null;
                        }
                        if (docPerf != null) {
                            docPerf.GenerationStartTime = new Timestamp(System.currentTimeMillis());
                            // The old side file is deleted before the updated record is written
                            // back to the same path.
                            File oldPerfFile = new File(perfFile);
                            oldPerfFile.delete();
                            FileSystemUtils.writeDataContractToFile(docPerf, perfFile);
                        }
                    }
            }

            // A null result means generateDocument has already saved and logged the error, so this
            // returns without recording it a second time.
            generatedReport = generateDocument(template);
            if ( generatedReport == null)
            {
                return null;
            }
            Document modelDocument = new Document();
            modelDocument.setGuid(template.getGuid());
            // Engine issues are converted one by one into model Issue objects; Errors stays unset
            // when the engine recorded none.
            if (generatedReport.getErrorInfo().hasErrors()) {
                ArrayList<Issue> listModelIssues = new ArrayList<>();
                for (net.evsavo.xmlreport.errorhandling.Issue genReportIssue : generatedReport.getErrorInfo().getErrors()) {
                    listModelIssues.add(new Issue(genReportIssue));
                }
                modelDocument.setErrors(listModelIssues.toArray(new Issue[0]));
            }
            // Import metrics are attached only when tracking was requested and the engine returned
            // at least one import entry.
            if (generatedReport.isTrackImports() && generatedReport.getImportInfo() != null && generatedReport.getImportInfo().length > 0) {
                modelDocument.setImportInfo(ImportMetrics.Factory( generatedReport.getImportInfo()));
            }
            modelDocument.setNumberOfPages(generatedReport.getNumPages());
            modelDocument.setTag(template.getTag());

            // Image reports yield one byte array per page in Pages, while every other format
            // yields a single Data array read from the in-memory output stream.
            boolean isImageReport = (generatedReport instanceof ProcessImage);
            ProcessImage rptImage = isImageReport ? (ProcessImage)generatedReport : null;
            if (isImageReport)
            {
                modelDocument.setPages(rptImage.getPages().toArray(new byte[0][0]));
            }
            else
            {
                OutputStream reportStream = generatedReport.getReport();
                // The bytes can only be taken from the ByteArrayOutputStream that generateDocument
                // supplied; any other stream type ends in the catch and the job returns null.
                if (!(reportStream instanceof ByteArrayOutputStream)) {
                    throw new Exception("Type mismatch exception");
                }
                modelDocument.setData(((ByteArrayOutputStream)reportStream).toByteArray());
                reportStream.close();
            }
            // Post processing runs before the completion timestamp and before saving, so the saved
            // document carries the processed bytes.
            if (customProcessor != null)
            {
                modelDocument = customProcessDocument(template, modelDocument);
            }
            // Reads the perf record again, with the same repository-then-side-file fallback, to
            // log how long the job waited and how long it took. The updated CompletionTime is only
            // logged here and is not written back.
            if(FileSystemUtils.PerfLogging)
            {
                DocumentPerformance docPerf = null;
                try
                {
                    docPerf = ControllerBase.getRepository().getDocumentPerformanceObject(template.getGuid());
                } catch (NotImplementedException ex)
                {
                        String perfFile = FileSystemUtils.getFullFilename(template.getGuid() + FileExtension.DocPerformance);
                    try {
                        docPerf = RetryHelper.executeWithRetry(
                                "ReportGenerator.perfReadCompletion",
                                template.getGuid(),
                                () -> FileSystemUtils.readDataContractFromFile(perfFile, DocumentPerformance.class),
                                RetryHelper.RetryPolicy.fromProperties()
                        );
                    } catch (DataContractReadException readEx) {
                        Log.warn(String.format("Skipping perf completion timestamp guid=%1$s file=%2$s retryable=%3$s", template.getGuid(), perfFile, readEx.isRetryable()), readEx);
                        docPerf = null;
                    }
                    }
                if (docPerf != null)
                {
                    docPerf.CompletionTime = new Timestamp(System.currentTimeMillis());
                    // CreationTime to CompletionTime is the whole job. GenerationStartTime splits
                    // it into idle time before generation and generation time after, so idle plus
                    // generation equals total.
                    long totalTime = docPerf.CompletionTime.getTime() - docPerf.CreationTime.getTime();
                    long generationTime = docPerf.CompletionTime.getTime() - docPerf.GenerationStartTime.getTime();
                    long totalIdleTime = docPerf.GenerationStartTime.getTime() - docPerf.CreationTime.getTime();
                    // Example: 125450 ms gives toMinutes 2, then toSeconds 125 minus 120 gives 5,
                    // and 125450 % 1000 gives 450, so the text is "2 min, 5 sec, 450 ms".
                    String totalProcessingStr = String.format("%d min, %d sec, %d ms",
                            TimeUnit.MILLISECONDS.toMinutes(totalTime),
                            TimeUnit.MILLISECONDS.toSeconds(totalTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalTime)), totalTime % 1000
                    );
                    String totalGenerationStr = String.format("%d min, %d sec, %d ms",
                            TimeUnit.MILLISECONDS.toMinutes(generationTime),
                            TimeUnit.MILLISECONDS.toSeconds(generationTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(generationTime)), generationTime % 1000
                    );
                    String totalIdleStr = String.format("%d min, %d sec, %d ms",
                            TimeUnit.MILLISECONDS.toMinutes(totalIdleTime),
                            TimeUnit.MILLISECONDS.toSeconds(totalIdleTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalIdleTime)), totalIdleTime % 1000
                    );
                    Log.debug("======================================================================");
                    Log.debug("=== PERFORMANCE DATA FOR JOB (" + template.getGuid() + ") ===");
                    Log.debug("Total Idle Time = " + totalIdleStr);
                    Log.debug("Total Generation Time = " + totalGenerationStr);
                    Log.debug("Total Processing Time = " + totalProcessingStr);
                    Log.debug("Total Pages = " + modelDocument.getNumberOfPages());
                    Log.debug("======================================================================");
                }
            }
            // The format is stored exactly as the request sent it, not in the trimmed lowercase
            // form used to pick the process.
            modelDocument.setOutputFormat(template.getOutputFormat());
            // Saving the report is the last step; a failure here still ends in the catch, which
            // saves an error instead.
            ControllerBase.getRepository().saveReport(template,modelDocument);
            if (Log.isDebugEnabled())
            {
                Log.debug(String.format("Completed document generation job %1$s", template.getGuid()));
            }
            return modelDocument;
        }
        catch (Throwable t) {
            // Same failure path as in generateDocument, but logged at warn level. This includes
            // exceptions rethrown by customProcessDocument after it has already saved its own
            // error.
            ControllerBase.getRepository().saveError(template, new ServiceError(t));
            Log.warn(String.format("Generate(template, %1$s)", template.getGuid()), t);
            if (generatedReport != null) {
                generatedReport.close();
            }
            return null;
        }
    }

    /**
     * Loads the post processor named by the "postProcessor" property as "jarPath!className". For
     * example, "plugins/proc.jar!pkg.Proc" opens "jar:file:plugins/proc.jar!/" and instantiates
     * pkg.Proc. A missing or empty property leaves customProcessor null.
     */
    private static void setCustomProcessor()
    {
        String customProc = PropertiesCache.getInstance().getProperty("postProcessor");
        // loaded once: its class loader keeps the jar open for the processor's later class loads
        if (customProc != null && !customProc.isEmpty() && customProcessor == null) {
            try
            {
                // instantiate the user-provided custom post processor
                String[] customProcessorDefinitionParts = customProc.split("!");
                // A value without "!" has no second element, so reading the class name fails with
                // an index exception that the catch below does not wrap.
                String processorAssembly = customProcessorDefinitionParts[0];
                String processorClassName = customProcessorDefinitionParts[1];
                URL[] processorJarUrls = { new URL("jar:file:" + processorAssembly+"!/") };
                // The jar's loader delegates to this class's loader, so the processor resolves
                // IDocumentPostProcessor and CustomDocument to the same classes this code casts
                // to.
                URLClassLoader processorClassLoader = URLClassLoader.newInstance(processorJarUrls, ReportGenerator.class.getClassLoader());
                Class customProcessorClass = Class.forName(processorClassName, true, processorClassLoader);
                // newInstance needs an accessible no-argument constructor; otherwise
                // IllegalAccessException or InstantiationException becomes a
                // ReportGeneratorException.
                customProcessor = (IDocumentPostProcessor)customProcessorClass.newInstance();
            }
            catch (IOException | ClassNotFoundException | IllegalAccessException | InstantiationException e)
            {
                throw new ReportGeneratorException("Error loading custom post processor: " + e.getMessage());
            }
        }
    }

    /**
     * Passes the document's Data and Pages to the post processor and writes whatever it returns
     * back onto the same Document instance. On failure it logs, saves a ServiceError and rethrows
     * wrapped in a RuntimeException, which generate's catch then handles.
     */
    public static Document customProcessDocument(Template template, Document document)
    {
        try
        {
            // run document through user-supplied custom post processor
            CustomDocument customDocument = new CustomDocument();
            customDocument.setData(document.getData());
            customDocument.setPages(document.getPages());
            // The processor may return a different CustomDocument, so the reassigned object, not
            // the one built above, is the source of the new Data and Pages.
            customDocument = customProcessor.process(customDocument);
            Log.info("Custom processing of document: " + template.getGuid() + " completed successfully.");
            document.setData(customDocument.getData());
            document.setPages(customDocument.getPages());
            return document;
        }
        catch (Exception ex)
        {
            Log.fatal("Error thrown during custom processing of document: " + template.getGuid(), ex);
            ControllerBase.getRepository().saveError(template, new ServiceError(ex));
            throw new RuntimeException(ex);
        }

    }

    /**
     * The datasource types GetDatasources accepts; each entry needs a matching case in
     * getDataSource's switch, or it is accepted here and then fails there as invalid.
     */
    private static ArrayList<String> datasourceBuilderList = new ArrayList<>(
            Arrays.asList("ado", "sql", "xml2", "xml", "json", "odata", "salesforce", "salesforceoauth", "jsonxpath"));

    /**
     * Builds one provider for a datasource whose type is already trimmed and lowercased into key.
     * "ado" and "sql" both produce a JDBC provider. Any exception from a builder, including the
     * default case, is wrapped as DataConnectionException "Error creating datasource".
     */
    private static Container<DataSourceProvider> getDataSource(Datasource dataSource, String key) throws DataConnectionException {

        // When a manager workspace is named, the datasource's own ConnectionString is overwritten
        // with the first connection string the manager returns, before any builder reads it.
        boolean isManagerDS = dataSource.getManagerWorkspace() != null && !dataSource.getManagerWorkspace().isEmpty();
        if(isManagerDS)
        {
            // This lookup runs outside the try below, so its BadRequestException for a type
            // mismatch reaches the caller unwrapped.
            ManagerDataSourceResponse managerDatasource = getManagerDataSourceResponse(dataSource);
            if(managerDatasource.getConnectionStrings() == null || managerDatasource.getConnectionStrings().isEmpty()) {
                throw new DataConnectionException("No connection strings returned from manager for workspace: " + dataSource.getManagerWorkspace());
            }
            dataSource.setConnectionString(managerDatasource.getConnectionStrings().get(0).getValue());
        }

        try {
            switch (key)
            {
                case "ado":
                    return buildAdoDatasource(dataSource);
                case "sql":
                    return buildAdoDatasource(dataSource);
                case "xml2":
                    return buildSaxonDatasource(dataSource);
                case "xml":
                    return buildDom4JDatasource(dataSource);
                case "json":
                    return buildJsonDatasource(dataSource);
                case "jsonxpath":
                    return buildJsonXpathDatasource(dataSource);
                case "odata":
                    return buildODataDatasource(dataSource);
                case "salesforce":
                    return buildSalesforceDatasource(dataSource);
                case "salesforceoauth":
                    return buildSalesforceOauthDatasource(dataSource);
                default:
                    throw new DataConnectionException("Invalid datasource type: " + key);
            }
        } catch (Exception e) {
            throw new DataConnectionException("Error creating datasource", e);
        }
    }

    /**
     * Asks the manager client, obtained from the Spring context, for the datasource's definition.
     * A missing definition is a DataConnectionException; a type that checkDataSourceTypesMatch
     * rejects is a BadRequestException.
     */
    private static ManagerDataSourceResponse getManagerDataSourceResponse(Datasource dataSource) throws DataConnectionException {
        FluentManagerClient client = SpringBeanProvider.getFluentManagerClient();
        ManagerDataSourceResponse managerDatasource = client.getManagerDatasource(dataSource);

        if(managerDatasource == null)
        {
            throw new DataConnectionException("Manager provided datasource not found: " + dataSource.getName());
        }

        if(!checkDataSourceTypesMatch(managerDatasource.getType().toLowerCase(), dataSource.getType().toLowerCase()))
        {
            throw new BadRequestException(String.format("Manager datasource type %s does not match the requested datasource type %s", managerDatasource.getType(), dataSource.getType()));
        }

        return managerDatasource;
    }

    /**
     * Two types match when they are equal after trimming and lowercasing, or when both contain
     * "xml". For example, a manager "XML" source satisfies a request for "xml2", but "json" never
     * matches "jsonxpath". A null on either side never matches.
     */
    private static boolean checkDataSourceTypesMatch(String managerType, String requestedType)
    {
        if(managerType == null || requestedType == null) {
            return false;
        }

        managerType = managerType.trim().toLowerCase(Locale.ROOT);
        requestedType = requestedType.trim().toLowerCase(Locale.ROOT);

        if(managerType.equals(requestedType)) {
            return true;
        }

        if(managerType.contains("xml") && requestedType.contains("xml")) {
            return true;
        }

        return false;
    }

    /**
     * Builds the parameters and providers and hands both to the engine. A template with no
     * datasources returns at once, so no parameters are set on the report. The finally block
     * closes every provider that was built, whether data processing succeeded or not.
     */
    private static void applyDatasources(ProcessReport report, Template template) throws TinyException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException, IOException, DataConnectionException, ParseException, InvalidImportException {

        if (template.getDatasources() == null || template.getDatasources().length == 0)
        {
            return;
        }
        HashMap<String, DataSourceProvider> dataProviders = null;
        try
        {
            HashMap<String, Object> parameters = new HashMap<>();
            if(template.getParameters() != null) {
                parameters = buildParameters(Arrays.asList(template.getParameters()));
            }
            // Parameters are set before processData, even when the template has none (an empty
            // map), so the engine sees them while binding data.
            report.setParameters(parameters);
            dataProviders = GetDatasources(template);
            report.processData(dataProviders);
        }
        catch (ParseException | InvalidImportException e){
            Log.error("Error building data sources", e);
            throw e;
        }
        finally {
            String datasourceOn = "";
            // Counts down after each attempt, so the failure log shows how many were left
            // including the failing one. For example, with 3 providers and the second failing, it
            // logs 2.
            int remainingDatasourcesToClose = 0;
            if (dataProviders != null) {
                Log.info("Closing out all data sources. Num Data sources: " + dataProviders.size());
                remainingDatasourcesToClose = dataProviders.size();
                for (Map.Entry<String, DataSourceProvider> dataSource : dataProviders.entrySet()) {
                    datasourceOn = dataSource.getKey();
                    try {
                        Log.info("Closing data source: [" + dataSource.getKey() + ": " + dataSource.getValue().getDatasourceName() +  "]");
                        dataSource.getValue().close();
                        Log.info("Data source closed successfully: [" + dataSource.getKey() + ": " + dataSource.getValue().getDatasourceName() +  "]");
                    }
                    catch (Exception e)
                    {
                        // one that fails to close does not keep the rest open
                        Log.error("Failed to close out data source: " + datasourceOn);
                        Log.error("Number of remaining data sources to close: " + remainingDatasourcesToClose);
                    }
                    remainingDatasourcesToClose--;
                }
            }
        }
    }


    /**
     * Returns providers keyed by name for every datasource with a non-blank type, plus one
     * DataSetDataSource per dataset keyed by the dataset's name. Keys share one map, so a later
     * datasource or dataset with the same name replaces the earlier entry, and a null datasource
     * name becomes "".
     */
    private static HashMap<String, DataSourceProvider> GetDatasources(Template template) throws DataConnectionException, DataSourceException {
        HashMap<String, DataSourceProvider> dataProviders = new HashMap<String, DataSourceProvider>();
        if (template.getDatasources() == null || template.getDatasources().length == 0)
        {
            return dataProviders;
        }
        try {
            for (Datasource ds : template.getDatasources())
            {
                // A blank or null type skips the datasource silently, while a non-blank type
                // outside datasourceBuilderList stops the whole build.
                String type = ds.getType() != null ? ds.getType().trim().toLowerCase() : "";
                if (type.isEmpty()) {
                    continue;
                }

                if (!datasourceBuilderList.contains(type))
                {
                    Log.error(String.format("Using unrecognized datasource.Type=%1$s", ds.getType()));
                    throw new ReportGeneratorException(String.format("Using unrecognized datasource.Type=%1$s", ds.getType()));
                }

                Container<DataSourceProvider> result = getDataSource(ds, type);
                if (result != null)
                {
                    String name = result.key;
                    DataSourceProvider datasource = result.value;
                    if (Log.isDebugEnabled())
                    {
                        Log.debug(String.format("Adding datasource [%1$s (%2$s)].", name, datasource));
                    }
                    dataProviders.put(name, datasource);
                    if (Log.isDebugEnabled())
                    {
                        Log.debug(String.format("Datasource Added: [%1$s (%2$s)].", name, datasource));
                    }
                    for (DataSet dataset : ds.getDatasets())
                    {
                        // Each dataset wraps the provider just built, so its query runs against
                        // that datasource rather than opening a connection of its own.
                        DataSetDataSource dataSetProvider = new DataSetDataSource(dataset.getName(), dataset.getQuery(), datasource);
                        dataProviders.put(dataset.getName(), dataSetProvider);
                    }
                }
            }
            return dataProviders;
        }
        catch (Exception e) {
            Log.error("Error building data sources", e);
            throw e;
        }
    }

    /**
     * Builds a name-to-value map from request parameters, storing the inner value of each
     * parameter's value object. Entries with a null name or value are skipped, and for duplicate
     * names the first occurrence wins.
     */
    private static HashMap<String, Object> buildParameters(List<Parameter> variables) throws ParseException
    {
        HashMap<String, Object> parameters = new HashMap<>();
        for(Parameter v : variables)
        {
            if(v.getName() == null || v.getValue() == null) {
                continue;
            }

            if(parameters.containsKey(v.getName()))
            {
                if(Log.isDebugEnabled()) {
                    Log.debug(String.format("Failed to add variable [%1$s=%2$s].", v.getName(), v.getValue(), ". Parameter already exists"));
                }
                continue;
            }

            parameters.put(v.getName(), v.getValue().getValue());
            if(Log.isDebugEnabled()) {
                Log.debug(String.format("Added variable [%1$s=%2$s].", v.getName(), v.getValue()));
            }
        }
        return parameters;
    }

    /**
     * Needs both ClassName and ConnectionString. Credentials are parsed out of the connection
     * string and removed from the URL, and the JDBC provider receives URL, user and password as
     * separate arguments.
     */
    private static Container<DataSourceProvider> buildAdoDatasource(Datasource ds) throws DataConnectionException {
        if (ds.getClassName() != null && !ds.getClassName().isEmpty() && ds.getConnectionString() != null && !ds.getConnectionString().isEmpty())
        {
            String url = ds.getConnectionString();
            String[] credentials = Constants.getConnectionCredentials(ds.getConnectionString());
            url = Constants.stripCredentialsFromConnectionString(url);
            JdbcDataSource datasource = new JdbcDataSource(ds.getClassName(), url, credentials[0], credentials[1]);
            String name = ds.getName();
            return new Container<>(name != null ? name : "", datasource);
        }
        throw new ReportGeneratorException("SQL data source not provided. Specify a ClassName and ConnectionString element.");
    }

    /**
     * Accepts either inline Data or a ConnectionString; when both are given, the connection string
     * wins. The schema comes from SchemaConnectionString in the first case and from SchemaData,
     * when present, in the second.
     */
    private static Container<DataSourceProvider> buildSaxonDatasource(Datasource ds) throws DataConnectionException {
        if (ds.getData() != null || (ds.getConnectionString() != null && !ds.getConnectionString().isEmpty()))
        {
            if (ds.getConnectionString() != null && !ds.getConnectionString().isEmpty())
            {
                String name = ds.getName();
                return new Container<>(name != null ? name : "", new SaxonDataSource(ds.getConnectionString(), ds.getSchemaConnectionString()));
            }

            InputStream xmlData = new ByteArrayInputStream(ds.getData());
            SaxonDataSource datasource = ds.getSchemaData() == null ? new SaxonDataSource(xmlData) : new SaxonDataSource(xmlData, new ByteArrayInputStream(ds.getSchemaData()));
            String name = ds.getName();
            return new Container<DataSourceProvider>(name != null ? name : "", datasource);
        }
        throw new ReportGeneratorException("XML 2.0 data source not provided. Specify a Data or ConnectionString element.");
    }

    /**
     * Same selection rules as the XML 2.0 builder, but produces a Dom4j provider for the "xml"
     * type.
     */
    private static Container<DataSourceProvider> buildDom4JDatasource(Datasource ds) throws DataConnectionException {
        if (ds.getData() != null || (ds.getConnectionString() != null && !ds.getConnectionString().isEmpty()))
        {
            if (ds.getConnectionString() != null && !ds.getConnectionString().isEmpty())
            {
                String name = ds.getName();
                return new Container<DataSourceProvider>(name != null ? name : "", new Dom4jDataSource(ds.getConnectionString(), ds.getSchemaConnectionString()));
            }

            InputStream xmlData = new ByteArrayInputStream(ds.getData());
            Dom4jDataSource datasource = ds.getSchemaData() == null ? new Dom4jDataSource(xmlData) : new Dom4jDataSource(xmlData, new ByteArrayInputStream(ds.getSchemaData()));
            String name = ds.getName();
            return new Container<>(name != null ? name : "", datasource);
        }
        throw new ReportGeneratorException("XML 1.0 data source not provided. Specify a Data or ConnectionString element.");
    }

    /**
     * A connection string is preferred over inline Data; inline bytes are read as UTF-8.
     */
    private static Container<DataSourceProvider> buildJsonDatasource(Datasource ds) throws DataConnectionException {
        if (ds.getData() != null || (ds.getConnectionString() != null && !ds.getConnectionString().isEmpty()))
        {
            if (ds.getConnectionString() != null && !ds.getConnectionString().isEmpty())
            {
                String name = ds.getName();
                return new Container<>(name != null ? name : "", new JsonDataSource(ds.getConnectionString(), 1));
            }
            String name = ds.getName();
            return new Container<>(name != null ? name : "", new JsonDataSource(new ByteArrayInputStream(ds.getData()), "UTF-8"));
        }
        throw new ReportGeneratorException("JSON data source not provided. Specify a Data or ConnectionString element.");
    }

    /**
     * Same choice of source as the JSON builder, producing a JSON XPath provider for the
     * "jsonxpath" type.
     */
    private static Container<DataSourceProvider> buildJsonXpathDatasource(Datasource ds) throws DataConnectionException {
        if (ds.getData() != null || (ds.getConnectionString() != null && !ds.getConnectionString().isEmpty()))
        {
            if (ds.getConnectionString() != null && !ds.getConnectionString().isEmpty())
            {
                String name = ds.getName();
                return new Container<>(name != null ? name : "", new JsonXpathDataSource(ds.getConnectionString(), 1));
            }
            String name = ds.getName();
            return new Container<>(name != null ? name : "", new JsonXpathDataSource(new ByteArrayInputStream(ds.getData()), "UTF-8"));
        }
        throw new ReportGeneratorException("JSON data source not provided. Specify a Data or ConnectionString element.");
    }

    /**
     * OData has no inline form; a missing or empty connection string is an error.
     */
    private static Container<DataSourceProvider> buildODataDatasource(Datasource ds) throws DataConnectionException, DataSourceException {
        if (ds.getConnectionString() != null && !ds.getConnectionString().isEmpty())
        {
            String name = ds.getName();
            return new Container<>(name != null ? name : "", new ODataDataSource(ds.getConnectionString()));
        }
        throw new ReportGeneratorException("OData data source not provided. Specify a ConnectionString element.");
    }

    /**
     * Username, Password, Token and Endpoint are all read from the connection string. A null
     * Endpoint selects the constructor without an auth endpoint.
     */
    private static Container<DataSourceProvider> buildSalesforceDatasource(Datasource ds) throws DataConnectionException {
        String username = Constants.getConnectionStringProperty(ds.getConnectionString(), "Username");
        String password = Constants.getConnectionStringProperty(ds.getConnectionString(), "Password");
        String token = Constants.getConnectionStringProperty(ds.getConnectionString(), "Token");
        String authEndpoint = Constants.getConnectionStringProperty(ds.getConnectionString(), "Endpoint");
        String name = ds.getName();
        if (authEndpoint != null)
        {
            return new Container<>(name != null ? name : "", new SalesForceDataSource(username, password, token, authEndpoint, false));
        }
        return new Container<>(name != null ? name : "", new SalesForceDataSource(username, password, token, false));
    }

    /**
     * The OAuth variant needs only Endpoint and Token from the connection string.
     */
    private static Container<DataSourceProvider> buildSalesforceOauthDatasource(Datasource ds) throws DataConnectionException {
        String endpoint = Constants.getConnectionStringProperty(ds.getConnectionString(), "Endpoint");
        String token = Constants.getConnectionStringProperty(ds.getConnectionString(), "Token");
        String name = ds.getName();
        return new Container<>(name != null ? name : "", new SalesForceDataSource(endpoint, token, false));
    }

    /**
     * Embedded Data is preferred over the ConnectionString when both are present; with neither,
     * the request is rejected.
     */
    public static InputStream loadTemplate(Template template) {
        if (template.getData() != null || template.getConnectionString() != null)
        {
            return loadEmbeddedOrExternal(template.getData(), template.getConnectionString());
        }
        throw new ReportGeneratorException("Template not provided. Use a Data or Uri element.");
    }

    /**
     * Returns the template as an in-memory stream. Inline bytes are wrapped directly; external
     * content is read fully through an access provider, so the returned stream does not depend on
     * the provider's stream staying open.
     */
    private static InputStream loadEmbeddedOrExternal(byte[] embeddedData, String externalUri) {
        if (embeddedData != null)
        {
            return new ByteArrayInputStream(embeddedData);
        }
        if (externalUri != null)
        {
            BasicAccessProvider provider = new BasicAccessProvider();
            Map<String, String> map = provider.getConnectionStringProperties(externalUri);
            String uri = map.get("Url");

            // A connection string with no Url property and no "AccessProvider" text is treated as
            // a bare location. For example, "templates/a.docx" becomes "Url=templates/a.docx"
            // before the provider factory parses it.
            if(uri == null || uri.isEmpty())
            {
                if(!externalUri.contains("AccessProvider"))
                {
                    externalUri = "Url=" + externalUri;
                }
            }

            try
            {
                BaseAccessProvider xmlProvider = AccessProviderFactory.getAccessProvider(externalUri);
                BaseAccessProvider.Response xmlResponse = xmlProvider.readImport(externalUri, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try (InputStream input = xmlResponse.getStream()) {
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies in 1 KB chunks until read returns -1; the try-with-resources closes
                    // the provider's stream even if a read fails.
                    while ((len = input.read(buffer)) > -1) {
                        baos.write(buffer, 0, len);
                    }
                }
                baos.flush();

                return new ByteArrayInputStream(baos.toByteArray());
            }
            catch (Exception e) {
                // Any access or read failure becomes a ReportGeneratorException carrying only the
                // original message.
                throw new ReportGeneratorException("Error loading template: " + e.getMessage());
            }
        }
        // Reached only when both inputs are null, which loadTemplate's check rules out.
        return null;
    }

    /**
     * Applies the license (only when one came in the header), template version and tracking flags,
     * then calls processSetup last with the template format code and the shared resource cache, so
     * the flags are in place before setup runs.
     */
    private static void setupProcess(ProcessReport report, Template template) throws LicenseException, AlreadyProcessedException, TemplateParseException, TagException, DataSourceException, OutputLimitationException, IOException, InvalidImportException {
        if (template.getLicenseFromHeader() != null)
        {
            report.setLicense(template.getLicenseFromHeader());
        }
        setupTemplateVersion(report, template.getVersion());
        report.setTrackErrors(template.getTrackErrors());
        report.setTrackImports(template.isTrackImports());
        report.processSetup(getTemplateFormat(template.getFormat()), ControllerBase.resourceCache);
    }

    /**
     * Maps the case-insensitive hyphenation words to the integer codes passed to setHyphenate; a
     * null value leaves the setting unchanged and an unknown word is rejected.
     */
    private static HashMap<String, Integer> hyphenationMap = new HashMap<String, Integer>() {{ put("off", 0); put("template", 1); put("on", 2); }};
    private static void SetupHyphenate(ProcessReport report, String value)
    {
        if (value != null)
        {
            value = value.trim().toLowerCase();
            if (!hyphenationMap.containsKey(value))
            {
                throw new ReportGeneratorException(String.format("Invalid Hyphenate value: [%1$s]", value));
            }
            report.setHyphenate(hyphenationMap.get(value));
        }
    }

    /**
     * Maps case-insensitive CopyMetadata words to the integer codes passed to setCopyMetadata;
     * null leaves the setting alone and any other word is rejected.
     */
    private static HashMap<String, Integer> copyMetadataMap = new HashMap<String, Integer>() {{ put("never", 0); put("always", 2); put("nodatasource", 1); }};
    private static void setupCopyMetadata(ProcessReport report, String value) {
        if (value != null)
        {
            value = value.trim().toLowerCase();
            if (!copyMetadataMap.containsKey(value))
            {
                throw new ReportGeneratorException(String.format("Invalid CopyMetadata value: [%1$s]", value));
            }
            report.setCopyMetadata(copyMetadataMap.get(value));
        }
    }

    /**
     * A null version leaves the engine default; a non-numeric one such as "2a" is rejected as an
     * invalid template Version.
     */
    private static void setupTemplateVersion(ProcessReport report, String version)
    {
        if (version == null)
        {
            return;
        }
        try
        {
            report.setTemplateVersion(Integer.parseInt(version));
        }
        catch (NumberFormatException e)
        {
            throw new ReportGeneratorException(String.format("Invalid template Version: [%1$s]", version));
        }
    }

    /**
     * Template formats outside docx, xlsx and pptx, including null or blank, give code 0.
     */
    private static HashMap<String, Integer> templateTypeMap = new HashMap<String, Integer>() {{ put("docx", 8); put("xlsx", 9); put("pptx", 10); }};
    private static int getTemplateFormat(String format) {
        format = format != null ? format.trim().toLowerCase() : "";
        return templateTypeMap.containsKey(format) ? templateTypeMap.get(format) : 0;
    }

    /**
     * The formats createProcess accepts; each must have a case in createFormatProcess, whose
     * default null is therefore reached only by a format missing here.
     */
    private static ArrayList<String> processFormats = new ArrayList<>(Arrays.asList("csv", "docx", "html", "pdf", "pdf_a", "pdf_ua", "ps", "pptx", "rtf", "txt", "xlsx"));

    private static ProcessReport createFormatProcess(InputStream input, OutputStream output, String key) throws LicenseException, SetupException {
        switch (key) {
            case "csv":
                return new ProcessCsv(input, output);
            case "docx":
                return new ProcessDocx(input, output);
            case "html":
                return new ProcessHtml(input, output);
            case "pdf":
                return new ProcessPdf(input, output);
            case "pdf_a":
                return new ProcessPDFA(input, output);
            case "pdf_ua":
                return new ProcessPDFUA(input, output);
            case "ps":
                return new ProcessPostScript(input, output);
            case "pptx":
                return new ProcessPptx(input, output);
            case "rtf":
                return new ProcessRtf(input, output);
            case "txt":
                return new ProcessTxt(input, output);
            case "xlsx":
                return new ProcessXlsx(input, output);
            default:
                return null;
        }
    }

    /**
     * Validates the format against processFormats before building the process. HTML output is
     * forced to embed images and to stay on one page, so the result is a single self-contained
     * byte stream.
     */
    private static ProcessReport createProcess(String format, InputStream input, OutputStream output) throws LicenseException, SetupException {
        format = format != null ? format.trim().toLowerCase() : "";
        if (!processFormats.contains(format))
        {
            throw new ReportGeneratorException(String.format("Invalid OutputFormat: [%1$s]", format));
        }

        ProcessReport report = createFormatProcess(input, output, format);
        ProcessHtml html = (report instanceof ProcessHtml) ? (ProcessHtml)report : null;
        if (html == null)
        {
            return report;
        }
        html.setEmbedImages(true);
        html.setSplitPages(false);
        return html;
    }

    /**
     * Printer duplex words are matched case-insensitively; null, blank or unknown values fall back
     * to SIMPLEX.
     */
    private static HashMap<String, PrinterConfiguration.Duplex> duplexMap = new HashMap<String, PrinterConfiguration.Duplex>() {{ put("simplex", PrinterConfiguration.Duplex.SIMPLEX); put("horizontal", PrinterConfiguration.Duplex.HORIZONTAL); put("vertical", PrinterConfiguration.Duplex.VERTICAL); }};
    private static PrinterConfiguration.Duplex getPrinterDuplex(String duplex) {
        duplex = duplex != null ? duplex.trim().toLowerCase() : "";
        return duplexMap.containsKey(duplex) ? duplexMap.get(duplex) : PrinterConfiguration.Duplex.SIMPLEX;
    }

    /**
     * Requires a MainPrinter. First-page printer and job name are set only when non-empty, and a
     * copy count of zero or less prints one copy.
     */
    private static ProcessReport createPrinterProcess(Template template, InputStream input) throws LicenseException, SetupException, OutputLimitationException {
        if (template.getMainPrinter() != null && !template.getMainPrinter().isEmpty())
        {
            ProcessPrinter report = new ProcessPrinter(input, template.getMainPrinter());
            if (template.getFirstPagePrinter() != null && !template.getFirstPagePrinter().isEmpty())
            {
                report.setFirstPagePrinter(template.getFirstPagePrinter());
            }
            if (template.getPrinterJobName() != null && !template.getPrinterJobName().isEmpty())
            {
                report.setJobName(template.getPrinterJobName());
            }
            report.setCopies(template.getPrintCopies() > 0 ? template.getPrintCopies() : 1);
            report.setDuplex(getPrinterDuplex(template.getPrintDuplex()));
            return report;
        }
        throw new ReportGeneratorException("You must provide a 'MainPrinter' so we know where to print to.");
    }

    /**
     * The formats routed to ProcessImage; vectorFormats is the subset rendered without a
     * resolution.
     */
    private static final ArrayList<String> imageFormats = new ArrayList<>(Arrays.asList("eps", "svg", "bmp", "gif", "jpg", "jpeg", "png", "tif", "tiff"));
    private static final ArrayList<String> vectorFormats = new ArrayList<>(Arrays.asList("eps", "svg"));
    private static boolean isImageFormat(String format) {
        return format != null && imageFormats.contains(format);
    }

    private static boolean IsVectorImageFormat(String format) {
        return format != null && vectorFormats.contains(format);
    }

    /**
     * Raster formats are rendered at a fixed 300 dpi; eps and svg use the constructor without dpi.
     */
    private static ProcessReport createImageProcess(String format, Template template, InputStream input) throws LicenseException, SetupException {
        int dpi = 300;
        return IsVectorImageFormat(format) ? new ProcessImage(input, format) : new ProcessImage(input, format, dpi);
    }


}
