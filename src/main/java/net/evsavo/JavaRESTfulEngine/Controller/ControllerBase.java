/*
 * Sets up, once per class load, the shared state that report requests rely on, then maps stored
 * report state to HTTP responses. The static initializer picks a repository (a file-system store,
 * or a class loaded from a jar named in the properties), creates a job handler, links the two to
 * each other, reads the license and starts a timer that clears the resource cache. CheckForReport
 * and DeleteReport look up a report's RequestStatus by guid and turn its job status and request
 * type into a status code and body. The other helpers choose XML or JSON from the Accept header,
 * put the license and manager token from headers onto a template, and reject templates without
 * data. Shutdown stops the job handler, repository, report engine and cache timer in that order.
 */
package net.evsavo.JavaRESTfulEngine.Controller;

import SelreVan.DataSet;
import SelreVan.Datasource;
import SelreVan.Document;
import SelreVan.DocumentMeta;
import SelreVan.Metrics;
import SelreVan.ServiceError;
import SelreVan.TagTree;
import SelreVan.Template;

import EvsavoRepository.IJobHandler;
import EvsavoRepository.IRepository;
import EvsavoRepository.RepositoryStatus.JOB_STATUS;
import EvsavoRepository.RepositoryStatus.REQUEST_TYPE;
import EvsavoRepository.RequestStatus;

import jakarta.annotation.PreDestroy;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.UriInfo;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.evsavo.JavaRESTfulEngine.service.BackgroundWorkerJobHandler;
import net.evsavo.JavaRESTfulEngine.service.ReportGeneratorException;
import net.evsavo.JavaRESTfulEngine.service.ResourceCache;
import net.evsavo.JavaRESTfulEngine.repository.FileSystemRepository;
import net.evsavo.JavaRESTfulEngine.PropertiesCache;
import net.evsavo.JavaRESTfulEngine.util.Constants;
import net.evsavo.JavaRESTfulEngine.util.FileSystemUtils;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class ControllerBase {
    /**
     * These request-scoped context fields may be absent, which is why LogRawIncomingContent and
     * LogDebugHeaders check request and headers for null before use.
     */
    @Context
    UriInfo uriInfo;
    @Context
    Request request;
    @Context
    HttpHeaders headers;

    protected static boolean requestsEnabled;
    private static final Logger Log = LogManager.getLogger(ControllerBase.class);

    /**
     * Read once from the "license" property during class initialization; checkFluentLicense falls
     * back to it when a request has no license header.
     */
    private static String license;
    /**
     * Built from the repository in the static initializer and emptied by templateTimerTask on
     * every timer tick.
     */
    public static ResourceCache resourceCache;
    /**
     * A single thread runs the cache-clearing task, so two clears never overlap; Shutdown stops
     * it.
     */
    private final static ScheduledExecutorService templateTaskExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Clears the whole cache rather than single entries; it relies on resourceCache being assigned
     * before the task is scheduled, which the static initializer does.
     */
    private static final Runnable templateTimerTask = new Runnable() {
        public void run() {
            resourceCache.clearCache();
        }
    };

    /**
     * Both are set only in the static initializer and hold references to each other, so every
     * caller of the getters shares one repository and one job handler.
     */
    private static IRepository Repository;
    private static IJobHandler JobHandler;


    public static IRepository getRepository() {
        return Repository;
    }

    private static void setRepository(IRepository value) {
        Repository = value;
    }

    public static String getLicense() {
        return license;
    }


    public static IJobHandler getJobHandler() {
        return JobHandler;
    }

    private static void setJobHandler(IJobHandler value) {
        JobHandler = value;
    }

    static {
        Log.info("Init repository");

        // A missing or empty "repository" property selects the built-in file-system repository;
        // any other value names an external implementation.
        String repo = PropertiesCache.getInstance().getProperty("repository");

        if (repo == null || repo.isEmpty()) {
            setRepository(new FileSystemRepository());
            // Creates the reports directory up front; if that fails, the RuntimeException aborts
            // class initialization, so this class cannot be used at all.
            if(!Files.exists(Paths.get(FileSystemUtils.ReportsDir))){
                try {
                    Files.createDirectories(Paths.get(FileSystemUtils.ReportsDir));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            // format is "<jar path>!<class name>"
            String[] parts = repo.split("!");
            // For "/opt/repo.jar!pkg.MyRepository", assembly is "/opt/repo.jar" and className is
            // "pkg.MyRepository"; a value without "!" makes parts[1] throw, which is not among the
            // caught exceptions and so fails class initialization.
            String assembly = parts[0];
            String className = parts[1];
            try {
                // The "jar:file:...!/" URL points at the jar's root, and this class's loader is
                // the parent, so IRepository resolves to the same type that the cast below
                // expects.
                URL[] urls = {new URL("jar:file:" + assembly + "!/")};
                URLClassLoader cl = URLClassLoader.newInstance(urls, ControllerBase.class.getClassLoader());
                // Passing true runs the loaded class's static initializers; newInstance then needs
                // an accessible no-argument constructor.
                Class<?> classToLoad = Class.forName(className, true, cl);
                IRepository externalRepo = (IRepository) classToLoad.newInstance();
                setRepository(externalRepo);
            } catch (IOException | ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                // Load errors abort class initialization, as a missing reports folder does, since
                // nothing works without a repository.
                Log.error("Error initializing custom repository", e);
                throw new RuntimeException(e);
            }
        }

        // The handler and repository are each given the other before Signal is called on the
        // handler.
        setJobHandler(new BackgroundWorkerJobHandler());
        license = PropertiesCache.getInstance().getProperty("license");
        getJobHandler().SetRepository(getRepository());
        getRepository().SetJobHandler(getJobHandler());
        getJobHandler().Signal();
        ProcessReport.readInPropertiesFile();
        try {
            resourceCache = new ResourceCache(getRepository());

            int mins;
            try {
                // Integer.parseInt throws NumberFormatException for both a missing (null) and a
                // non-numeric property, so either falls back to 5 minutes.
                mins = Integer.parseInt(PropertiesCache.getInstance().getProperty("mins-clear-cache"));
            } catch (NumberFormatException e) {
                mins = 5;
            }
            // The initial delay of 0 runs a clear at once, then every mins minutes (for 5: at 0,
            // 5, 10, ...); a value of 0 or below makes scheduleAtFixedRate throw
            // IllegalArgumentException, which is not caught here.
            templateTaskExecutor.scheduleAtFixedRate(templateTimerTask, 0, mins, TimeUnit.MINUTES);

            Log.info("Clearing cache after " + mins + " minutes...");
        } catch (IOException e) {
            // Every template request reads the cache, so its folder failing aborts class
            // initialization too.
            Log.error("Error initializing template cache.", e);
            throw new RuntimeException(e);
        }
    }

    protected static boolean checkIfAcceptIsXML(HttpServletRequest request) {
        String accept = request.getHeader("Accept");

        if (accept == null)
            return true;
        else if (accept.contains(MediaType.APPLICATION_XML.toString()))
            return true;
        else if (accept.contains(MediaType.APPLICATION_JSON.toString()))
            return false;
        else if (accept.contains("*/*")) {
            if (request.getContentType() == null)
                return true;
            else if (request.getContentType().equals(MediaType.APPLICATION_JSON.toString()))
                return false;
            else
                return true;
        } else
            throw new BadRequestException("Invalid Accept header. Only " + MediaType.APPLICATION_XML + " " + MediaType.APPLICATION_JSON + " or */* " +
                    "is supported.");
    }

    /** A request refused with a BadRequestException answers 400 with its ServiceError. */
    @ExceptionHandler(BadRequestException.class)
    public ResponseEntity<ServiceError> handleBadRequest(BadRequestException ex) {
        return new ResponseEntity<>(new ServiceError(ex), HttpStatus.BAD_REQUEST);
    }

    /**
     * Returns the given report, its status or its error. "Not found" if no report exists.
     *
     * @param guid       guid of report.
     * @param requestType Type of data on report to return.
     * @param returnReport true to return the report content, false to return only its status.
     * @param isXML true if the response should be XML.
     * @return the status.
     */
    protected final ResponseEntity CheckForReport(String guid, REQUEST_TYPE requestType, boolean returnReport, boolean isXML) {
        // The branches are checked in order, and earlier ones win: a finished binary download,
        // then metadata, then a request-type mismatch, then the in-progress states, then
        // status-only replies, then errors, and finally the full result.
        try {
            RequestStatus reportStatus = getRepository().getReportStatus(guid);
            // An unknown guid gives an empty 404 before any other check.
            if (reportStatus == null) {
                HttpHeaders responseHeaders = new HttpHeaders();
                return new ResponseEntity(responseHeaders, HttpStatus.NOT_FOUND);
            }

            // A finished DocStream job is sent as raw bytes with a download filename of guid plus
            // output format, for example "<guid>.pdf".
            if (reportStatus.getJobStatus() == JOB_STATUS.Complete && requestType == REQUEST_TYPE.DocStream) {
                HttpHeaders responseHeaders = new HttpHeaders();
                responseHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
                Document doc = getRepository().getReport(guid);
                if (doc == null) {
                    return new ResponseEntity(responseHeaders, HttpStatus.NOT_FOUND);
                }
                String filename = doc.getGuid() + "." + doc.getOutputFormat();
                responseHeaders.add("Content-Disposition", "attachment;filename=" + filename);
                return new ResponseEntity(getRepository().getReport(guid).getData(), responseHeaders, HttpStatus.OK);
            } else if (reportStatus.getJobStatus() != JOB_STATUS.Error && requestType == REQUEST_TYPE.DocGenMeta && !returnReport) {
                final int META_WORD_LENGTH = "meta".length();
                DocumentMeta meta = (DocumentMeta) getRepository().getMeta(guid);
                ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
                // replace the trailing "meta" of the request URL with "file"
                StringBuilder uri = new StringBuilder(sra != null ? sra.getRequest().getRequestURL().toString() : "");
                uri.delete(uri.length() - META_WORD_LENGTH, uri.length());
                uri.append("file");
                meta.setUri(uri.toString());
                if (isXML) {
                    HttpHeaders responseHeaders = new HttpHeaders();
                    responseHeaders.setContentType(MediaType.APPLICATION_XML);
                    return new ResponseEntity(meta, responseHeaders, HttpStatus.OK);
                } else
                    return new ResponseEntity(meta, HttpStatus.OK);
            } else if (reportStatus.getRequestType() != requestType && reportStatus.getJobStatus() != JOB_STATUS.Error && reportStatus.getJobStatus() != JOB_STATUS.LicenseError) {
                HttpHeaders responseHeaders = new HttpHeaders();
                return new ResponseEntity(responseHeaders, HttpStatus.NOT_FOUND);
            } else if (reportStatus.getJobStatus() == JOB_STATUS.Generating) {
                HttpHeaders responseHeaders = new HttpHeaders();
                return new ResponseEntity(responseHeaders, HttpStatus.ACCEPTED);
            } else if (reportStatus.getJobStatus() == JOB_STATUS.Pending) {
                getJobHandler().Signal();
                HttpHeaders responseHeaders = new HttpHeaders();
                return new ResponseEntity(responseHeaders, HttpStatus.CREATED);
            } else if (!returnReport) {
                if (reportStatus.getJobStatus() == JOB_STATUS.Error || reportStatus.getJobStatus() == JOB_STATUS.LicenseError) {
                    HttpHeaders responseHeaders = new HttpHeaders();
                    ServiceError error = getRepository().getError(guid);
                    if (reportStatus.getJobStatus() == JOB_STATUS.Error) {
                        return new ResponseEntity(error, responseHeaders, HttpStatus.INTERNAL_SERVER_ERROR);
                    } else {
                        return new ResponseEntity(error, responseHeaders, HttpStatus.UNAUTHORIZED);
                    }
                } else {
                    HttpHeaders responseHeaders = new HttpHeaders();
                    return new ResponseEntity(responseHeaders, HttpStatus.FOUND);
                }
            } else if (reportStatus.getJobStatus() == JOB_STATUS.Error || reportStatus.getJobStatus() == JOB_STATUS.LicenseError) {
                HttpHeaders responseHeaders = new HttpHeaders();
                if (isXML)
                    responseHeaders.setContentType(MediaType.APPLICATION_XML);
                else
                    responseHeaders.setContentType(MediaType.APPLICATION_JSON);
                return new ResponseEntity(getRepository().getError(guid), responseHeaders, HttpStatus.INTERNAL_SERVER_ERROR);
            } else {
                // A finished job whose content is requested: for XML, the result is first
                // serialized to a string with FileSystemUtils.getResponseString; for JSON, the
                // object is returned for Spring to convert. Request types other than TagTree,
                // Metrics and DocGen give 404.
                switch (reportStatus.getRequestType()) {
                    case TagTree:
                        if (isXML) {
                            String response = FileSystemUtils.getResponseString(getRepository().getTagTree(guid), TagTree.class);
                            return new ResponseEntity(response, HttpStatus.OK);
                        }
                        return new ResponseEntity(getRepository().getTagTree(guid), HttpStatus.OK);
                    case Metrics:
                        if (isXML) {
                            String response = FileSystemUtils.getResponseString(getRepository().getMetrics(guid), Metrics.class);
                            return new ResponseEntity(response, HttpStatus.OK);
                        }
                        return new ResponseEntity(getRepository().getMetrics(guid), HttpStatus.OK);
                    case DocGen:
                        if (isXML) {
                            String response = FileSystemUtils.getResponseString(getRepository().getReport(guid), Document.class);
                            return new ResponseEntity(response, HttpStatus.OK);

                        }
                        return new ResponseEntity(getRepository().getReport(guid), HttpStatus.OK);
                    default:
                        HttpHeaders resHeaders = new HttpHeaders();
                        resHeaders.setContentType(MediaType.APPLICATION_XML);
                        return new ResponseEntity(resHeaders, HttpStatus.NOT_FOUND);
                }
            }
        } catch (RuntimeException e) {
            Log.error(e.getMessage(), e);

            HttpHeaders resHeaders = new HttpHeaders();
            resHeaders.setContentType(MediaType.APPLICATION_XML);
            return new ResponseEntity(e, resHeaders, HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Deletes the given report.
     *
     * @param guid       guid of report.
     * @param type       expected request type of the report.
     * @return the status.
     */
    protected final ResponseEntity<Object> DeleteReport(String guid, REQUEST_TYPE type) {
        try {
            RequestStatus status = getRepository().getReportStatus(guid);
            // A stored type of Unknown matches any expected type; otherwise the types must be
            // equal. For example, deleting with DocGen a report stored as Metrics gives 404, while
            // one stored as Unknown is deleted.
            if (status == null || (status.getRequestType() != type && status.getRequestType() != REQUEST_TYPE.Unknown)) {
                HttpHeaders resHeaders = new HttpHeaders();
                resHeaders.setContentType(MediaType.TEXT_PLAIN);
                return new ResponseEntity(resHeaders, HttpStatus.NOT_FOUND);
            }
            getRepository().deleteReport(guid);

            HttpHeaders resHeaders = new HttpHeaders();
            resHeaders.setContentType(MediaType.APPLICATION_XML);
            return new ResponseEntity(resHeaders, HttpStatus.OK);
        } catch (RuntimeException e) {
            Log.error(String.format("DeleteReport(%1$s) threw exception %2$s", guid, e.getMessage()), e);

            HttpHeaders resHeaders = new HttpHeaders();
            resHeaders.setContentType(MediaType.APPLICATION_XML);
            return new ResponseEntity(e, resHeaders, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * On shutdown, stops the job handler, repository, report engine and cache timer.
     */
    @PreDestroy
    protected void Shutdown() {
        try {
            Log.info("Shutting down JobHandler, Repository, and ProcessReport");
            // Steps run in this order, and an exception in one skips all later steps; it is
            // logged, not rethrown.
            getJobHandler().ShutDown();
            getRepository().shutDown();
            ProcessReport.shutdown();
            // shutdownNow interrupts a clear that is running, and awaitTermination waits for it
            // for at most one second.
            templateTaskExecutor.shutdownNow();
            templateTaskExecutor.awaitTermination(1, TimeUnit.SECONDS);
            Log.info("Shutdown complete");
        } catch (Exception e) {
            Log.error("ControllerBase Shutdown() threw exception " + e.getMessage(), e);
        }
    }

    /**
     * Intended to be used for debug
     */
    protected void LogRawIncomingContent() {
        // Logs only when debug is enabled and a request was injected; what is logged is whatever
        // Request.toString returns.
        if (Log.isDebugEnabled() && request != null) {
            StringBuilder buf = new StringBuilder("Raw inbound content");
            buf.append(request.toString());
            Log.debug(buf.toString());
        }
    }

    /**
     * If log level is set to debug, then log request headers
     */
    protected final void LogDebugHeaders() {
        if (Log.isDebugEnabled()) {
            StringBuilder buf = new StringBuilder("Request headers: ");
            if (headers != null)
                headers.forEach((key, value) -> buf.append(String.format("%1$s=%2$s;", key, String.join(",", value))));
            Log.debug(buf.toString());
        }
    }


    protected void checkLicenseAndTokens(Template template, HttpServletRequest request) {
        // The license is applied before the manager token; the two checks do not depend on each
        // other.
        checkFluentLicense(template, request);
        checkManagerAccessToken(template, request);
    }


    protected void checkFluentLicense(Template template, HttpServletRequest request) {
        //priority for license header when present
        if (request != null && request.getHeader("X-EVSAVO-LICENSE") != null) {
            // The header wins even when its value is empty. The debug line shows the key from
            // getLicenseFromHeader as is when it is empty or shorter than 12 characters, and
            // otherwise shows only its last 12 characters after a fixed mask.
            template.setLicense(request.getHeader("X-EVSAVO-LICENSE"));
            if (Log.isDebugEnabled()) {
                String key = template.getLicenseFromHeader().isEmpty() ?
                        template.getLicenseFromHeader() :
                        (template.getLicenseFromHeader().length() < 12 ? template.getLicenseFromHeader() : "XXXXXXXX-XXXX-XXXX-XXXX-" + template.getLicenseFromHeader().substring(template.getLicenseFromHeader().length() - 12));
                Log.debug("Using license key " + key + "from header");
            }
        } else {
            // Without the header, the license read from the properties at class load is used.
            String licenseStr = getLicense();
            template.setLicense(licenseStr);
        }
    }

    protected void checkManagerAccessToken(Template template, HttpServletRequest request) {
        String managerAccessToken;

        // Without the X-MANAGER-ACCESS-TOKEN header, nothing is changed and the manager client
        // uses its configured token.
        if (request != null && request.getHeader(Constants.MANAGER_ACCESS_TOKEN_HEADER) != null) {
            managerAccessToken = request.getHeader(Constants.MANAGER_ACCESS_TOKEN_HEADER);
        } else {
            return;
        }

        //first check request header, when present and has highest priority; it is kept with this
        //request's datasources rather than on the shared client
        if (!StringUtils.isNullOrEmpty(managerAccessToken) && template.getDatasources() != null) {
            for (Datasource ds : template.getDatasources())
                ds.setManagerAccessToken(managerAccessToken);
        } else {
            return;
        }
    }

    protected void checkTemplateData(Template template) {
        // A template passes if it has Data, or a non-empty ConnectionString; otherwise headers and
        // raw content are logged at debug level before the exception is thrown.
        if (template.getData() == null && (template.getConnectionString() == null || template.getConnectionString().isEmpty())) {
            if (Log.isDebugEnabled()) {
                LogDebugHeaders();
                LogRawIncomingContent();
            }
            throw new ReportGeneratorException("Template not provided. Specify the Data or ConnectionString element.");
        }
    }

    protected void fillDatasets(Template template) {
        Datasource[] datasources = template.getDatasources();
        // Datasources with null datasets get an empty array, so afterwards each one has a non-null
        // array; a null datasources array is left as it is.
        if (datasources != null) {
            for (int i = 0, length = datasources.length; i < length; i++) {
                if (datasources[i].getDatasets() == null)
                    datasources[i].setDatasets(new DataSet[0]);
            }
        }
    }
}
