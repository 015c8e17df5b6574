/*
 * Answers status and retrieval calls for a report job identified by a guid, and deletes such jobs,
 * by turning the repository's stored status into an HTTP response. checkForReport reads the status
 * row first. On retrieval calls it may wait briefly for a Pending or Generating job through
 * awaitTerminalStatus. It then picks a branch in a fixed order: streamed document bytes, metadata,
 * a type-mismatch 404, in-progress codes, status-endpoint codes, and finally the result body built
 * by buildResponse. Runtime failures become a 404 carrying the exception, while deleteReport turns
 * them into a 500.
 */
package net.evsavo.JavaRESTfulEngine.service;

import SelreVan.Document;
import SelreVan.DocumentMeta;
import SelreVan.Metrics;
import SelreVan.ServiceError;
import SelreVan.TagTree;

import EvsavoRepository.RepositoryStatus;
import EvsavoRepository.RequestStatus;

import net.evsavo.JavaRESTfulEngine.Controller.ControllerBase;
import net.evsavo.JavaRESTfulEngine.util.FileSystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class ReportQueryService {
    private static final Logger log = LogManager.getLogger(ReportQueryService.class);
    /** Number of times checkForReport re-reads the request status while it is Pending or Generating.
     *  Together with {@link #RETRIEVAL_STATUS_REPROBE_DELAY_MS} this waits roughly two seconds. */
    private static final int RETRIEVAL_STATUS_REPROBE_ATTEMPTS = 20;
    /**
     * Pause between re-reads; 20 attempts × 100 ms caps the sleeping at 2000 ms, plus the time of
     * each repository read.
     */
    private static final long RETRIEVAL_STATUS_REPROBE_DELAY_MS = 100;

    /**
     * A null status counts as terminal, so neither the wait loop nor checkForReport waits on an
     * unknown guid.
     */
    private static boolean isNonTerminal(RequestStatus status) {
        return status != null && (status.getJobStatus() == RepositoryStatus.JOB_STATUS.Generating
                || status.getJobStatus() == RepositoryStatus.JOB_STATUS.Pending);
    }

    /**
     * Re-reads the request status for up to ~2 seconds while it is Pending or Generating.
     * Returns the last status read; no-op on terminal rows.
     */
    private RequestStatus awaitTerminalStatus(String guid, RequestStatus current) {
        // The condition is tested before each sleep, so a status that is already terminal returns
        // at once without sleeping.
        for (int i = 0; i < RETRIEVAL_STATUS_REPROBE_ATTEMPTS && isNonTerminal(current); i++) {
            try {
                Thread.sleep(RETRIEVAL_STATUS_REPROBE_DELAY_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so code further up the thread still sees it, and
                // answers with the last status read instead of waiting on.
                Thread.currentThread().interrupt();
                return current;
            }
            RequestStatus refreshed = ControllerBase.getRepository().getReportStatus(guid);
            // A null re-read keeps the previous status, so a non-null input never comes back as
            // null and never turns into a 404 here.
            if (refreshed != null) current = refreshed;
        }
        return current;
    }

    /**
     * returnReport separates retrieval (true) from status queries (false), isXml chooses an XML
     * body, and requestUrl is used only to rewrite the metadata URI; the branch order below
     * decides which rule wins when several match.
     */
    public ResponseEntity<?> checkForReport(String guid, RepositoryStatus.REQUEST_TYPE requestType,
                                            boolean returnReport, boolean isXml, String requestUrl) {
        try {
            log.info("checkForReport ENTER node={} guid={} requestType={} returnReport={} isXml={} url={}",
                    FileSystemUtils.NODE_ID, guid, requestType, returnReport, isXml, requestUrl);

            // Null when the repository has no row for this guid.
            RequestStatus reportStatus = ControllerBase.getRepository().getReportStatus(guid);
            log.info("checkForReport STATUS node={} guid={} reportStatus={}",
                    FileSystemUtils.NODE_ID, guid,
                    reportStatus == null ? "null" : reportStatus.getJobStatus() + "/" + reportStatus.getRequestType());

            // On the retrieval call (returnReport=true), give a Pending or Generating request
            // a short time to reach a terminal state before answering. Status queries do not wait.
            if (returnReport && isNonTerminal(reportStatus)) {
                reportStatus = awaitTerminalStatus(guid, reportStatus);
            }

            // Checked after the wait, so an unknown guid gets a 404 with empty headers.
            if (reportStatus == null) {
                log.info("checkForReport RESPONSE node={} guid={} status=404 reason=null-reportStatus",
                        FileSystemUtils.NODE_ID, guid);
                return new ResponseEntity<>(new HttpHeaders(), HttpStatus.NOT_FOUND);
            }

            // Matched before the Error check and before returnReport is looked at, so a complete
            // DocStream job is downloaded from both status and retrieval calls.
            if (reportStatus.getJobStatus() == RepositoryStatus.JOB_STATUS.Complete &&
                    requestType == RepositoryStatus.REQUEST_TYPE.DocStream) {
                HttpHeaders responseHeaders = new HttpHeaders();
                responseHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);

                Document doc = ControllerBase.getRepository().getReport(guid);
                if (doc == null) {
                    log.info("checkForReport RESPONSE node={} guid={} status=404 reason=DocStream-getReport-null",
                            FileSystemUtils.NODE_ID, guid);
                    return new ResponseEntity<>(responseHeaders, HttpStatus.NOT_FOUND);
                }
                // Download name is the guid plus the output format, e.g. guid "abc" with format
                // "pdf" gives "abc.pdf".
                String filename = doc.getGuid() + "." + doc.getOutputFormat();
                responseHeaders.add("Content-Disposition", "attachment;filename=" + filename);
                log.info("checkForReport RESPONSE node={} guid={} status=200 reason=DocStream-ok",
                        FileSystemUtils.NODE_ID, guid);
                return new ResponseEntity<>(doc.getData(), responseHeaders, HttpStatus.OK);
            } else if (reportStatus.getJobStatus() == RepositoryStatus.JOB_STATUS.Error) {
                // fall through to the error-response block at the bottom
            } else if (requestType == RepositoryStatus.REQUEST_TYPE.DocGenMeta && !returnReport) {
                // This branch comes before the Pending and Generating checks, so a metadata status
                // query answers 200 with metadata whatever the job's progress; the cast requires
                // getMeta to return a DocumentMeta.
                DocumentMeta meta = (DocumentMeta) ControllerBase.getRepository().getMeta(guid);
                // Swaps a trailing "meta" for "file", e.g. ".../abc/meta" becomes ".../abc/file",
                // so the metadata points at the retrieval URL.
                if (requestUrl != null && requestUrl.endsWith("meta"))
                    meta.setUri(requestUrl.substring(0, requestUrl.length() - 4) + "file");
                // Only the XML case sets a content type; the JSON case leaves the body format to
                // Spring's message converters.
                if (isXml) {
                    HttpHeaders metaHeaders = new HttpHeaders();
                    metaHeaders.setContentType(MediaType.APPLICATION_XML);
                    return new ResponseEntity<>(meta, metaHeaders, HttpStatus.OK);
                } else {
                    return new ResponseEntity<>(meta, HttpStatus.OK);
                }
            } else if (reportStatus.getRequestType() != requestType &&
                    reportStatus.getJobStatus() != RepositoryStatus.JOB_STATUS.Error &&
                    reportStatus.getJobStatus() != RepositoryStatus.JOB_STATUS.LicenseError) {
                // A row stored under a different request type is reported as not found.
                // LicenseError rows skip this check and reach the error handling below, and Error
                // rows were already diverted above.
                log.info("checkForReport RESPONSE node={} guid={} status=404 reason=type-mismatch expected={} actual={}",
                        FileSystemUtils.NODE_ID, guid, requestType, reportStatus.getRequestType());
                return new ResponseEntity<>(new HttpHeaders(), HttpStatus.NOT_FOUND);
            }

            // Reached by Error and LicenseError rows and by rows whose type matches; Generating
            // answers 202.
            if (reportStatus.getJobStatus() == RepositoryStatus.JOB_STATUS.Generating) {
                log.info("checkForReport RESPONSE node={} guid={} status=202 reason=Generating", FileSystemUtils.NODE_ID, guid);
                return new ResponseEntity<>(new HttpHeaders(), HttpStatus.ACCEPTED);
            } else if (reportStatus.getJobStatus() == RepositoryStatus.JOB_STATUS.Pending) {
                // A Pending job makes the job handler's Signal method run before the 201 reply.
                ControllerBase.getJobHandler().Signal();
                log.info("checkForReport RESPONSE node={} guid={} status=201 reason=Pending", FileSystemUtils.NODE_ID, guid);
                return new ResponseEntity<>(new HttpHeaders(), HttpStatus.CREATED);
            } else if (!returnReport) {
                if (reportStatus.getJobStatus() == RepositoryStatus.JOB_STATUS.Error ||
                        reportStatus.getJobStatus() == RepositoryStatus.JOB_STATUS.LicenseError) {
                    ServiceError err = ControllerBase.getRepository().getError(guid);
                    // Error maps to 500 and LicenseError to 401.
                    HttpStatus status = reportStatus.getJobStatus() == RepositoryStatus.JOB_STATUS.Error ?
                            HttpStatus.INTERNAL_SERVER_ERROR : HttpStatus.UNAUTHORIZED;
                    log.info("checkForReport RESPONSE node={} guid={} status={} reason={} (status endpoint)",
                            FileSystemUtils.NODE_ID, guid, status.value(), reportStatus.getJobStatus());
                    return new ResponseEntity<>(err, new HttpHeaders(), status);
                }
                log.info("checkForReport RESPONSE node={} guid={} status=302 reason=Complete (status endpoint)",
                        FileSystemUtils.NODE_ID, guid);
                // Answers 302 with empty headers, so no Location header is set here.
                return new ResponseEntity<>(new HttpHeaders(), HttpStatus.FOUND);
            } else {
                // Retrieval endpoint: both Error and LicenseError answer 500 with the stored
                // ServiceError, in XML or JSON as isXml asks.
                if (reportStatus.getJobStatus() == RepositoryStatus.JOB_STATUS.Error ||
                        reportStatus.getJobStatus() == RepositoryStatus.JOB_STATUS.LicenseError) {
                    HttpHeaders headers = new HttpHeaders();
                    headers.setContentType(isXml ? MediaType.APPLICATION_XML : MediaType.APPLICATION_JSON);
                    log.info("checkForReport RESPONSE node={} guid={} status=500 reason={} (return endpoint)",
                            FileSystemUtils.NODE_ID, guid, reportStatus.getJobStatus());
                    return new ResponseEntity<>(ControllerBase.getRepository().getError(guid), headers,
                            HttpStatus.INTERNAL_SERVER_ERROR);
                }
                log.info("checkForReport RETURN_REPORT node={} guid={} type={} (return endpoint, will build response)",
                        FileSystemUtils.NODE_ID, guid, reportStatus.getRequestType());

                ResponseEntity<?> reportEntity;
                // Switches on the type stored with the job, not on the requested one. Types other
                // than TagTree, Metrics and DocGen get a 404 with an XML content type.
                switch (reportStatus.getRequestType()) {
                    case TagTree:
                        TagTree tagTree = ControllerBase.getRepository().getTagTree(guid);
                        reportEntity = buildResponse(tagTree, TagTree.class, isXml);
                        break;
                    case Metrics:
                        Metrics metric = ControllerBase.getRepository().getMetrics(guid);
                        reportEntity = buildResponse(metric, Metrics.class, isXml);
                        break;
                    case DocGen:
                        Document document = ControllerBase.getRepository().getReport(guid);
                        reportEntity = buildResponse(document, Document.class, isXml);
                        break;
                    default:
                        HttpHeaders headers = new HttpHeaders();
                        headers.setContentType(MediaType.APPLICATION_XML);
                        reportEntity = new ResponseEntity<>(headers, HttpStatus.NOT_FOUND);
                }
                return reportEntity;
            }
        } catch (RuntimeException ex) {
            // Any RuntimeException raised in the steps above is logged and answered as 404, with
            // the exception object itself as the XML-typed body.
            log.error(ex.getMessage(), ex);
            HttpHeaders errHeaders = new HttpHeaders();
            errHeaders.setContentType(MediaType.APPLICATION_XML);
            return new ResponseEntity<>(ex, errHeaders, HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Deletes only an existing row whose type matches the requested one or is Unknown; other
     * requests get a 404 with a plain-text content type, and runtime failures get a 500.
     */
    public ResponseEntity<Object> deleteReport(String guid, RepositoryStatus.REQUEST_TYPE type) {
        try {

            RequestStatus status = ControllerBase.getRepository().getReportStatus(guid);
            // Example: a Metrics row asked for as TagTree gives 404, while an Unknown row is
            // deleted whatever type was asked for.
            if (status == null || (status.getRequestType() != type && status.getRequestType() != RepositoryStatus.REQUEST_TYPE.Unknown)) {
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.TEXT_PLAIN);
                return new ResponseEntity<>(headers, HttpStatus.NOT_FOUND);
            }
            ControllerBase.getRepository().deleteReport(guid);

            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.setContentType(MediaType.APPLICATION_XML);
            return new ResponseEntity<>(responseHeaders, HttpStatus.OK);
        } catch (RuntimeException ex) {
            log.error(String.format("DeleteReport(%1$s) threw exception %2$s", guid, ex.getMessage()), ex);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_XML);
            return new ResponseEntity<>(ex, headers, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * With isXml the value is serialized to a String by FileSystemUtils.getResponseString using
     * the given class; otherwise the object is returned for Spring to convert. Both cases answer
     * 200, even for a null value.
     */
    private <T> ResponseEntity<?> buildResponse(T value, Class<T> type, boolean isXml) {
        if (isXml) {
            String xmlValue = FileSystemUtils.getResponseString(value, type);
            return new ResponseEntity<>(xmlValue, HttpStatus.OK);
        }
        return new ResponseEntity<>(value, HttpStatus.OK);
    }
}
