/*
 * Exposes the document generation endpoints over HTTP and passes all real work to three injected
 * services. TemplateRequestService prepares and checks an incoming template,
 * DocumentWorkflowService queues or runs generation, and ReportQueryService looks up and deletes
 * results by GUID. A v2 client posts a Template and gets back a queued Document, then uses its
 * GUID to poll the status, result, file or meta routes, and may delete it. The v1 routes take a
 * TemplateV1, convert it, and return a ReportV1. The instance holds only the three services, so
 * requests share no other mutable state.
 */
package net.evsavo.JavaRESTfulEngine.Controller;

import SelreVan.Document;
import SelreVan.ReportV1;
import SelreVan.ServiceError;
import SelreVan.Template;
import SelreVan.TemplateV1;

import EvsavoRepository.RepositoryStatus;

import jakarta.servlet.http.HttpServletRequest;

import net.evsavo.JavaRESTfulEngine.Interfaces.UUID;
import net.evsavo.JavaRESTfulEngine.service.DocumentWorkflowService;
import net.evsavo.JavaRESTfulEngine.service.ReportGeneratorException;
import net.evsavo.JavaRESTfulEngine.service.ReportQueryService;
import net.evsavo.JavaRESTfulEngine.service.ResourceCache;
import net.evsavo.JavaRESTfulEngine.service.TemplateRequestService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

    /**
     * Spring creates the instance and sends the mapped paths below to it; ControllerBase supplies
     * the Accept header check and the debug header dump used here.
     */
    @RestController
    public class DocumentController extends ControllerBase {

        /**
         * Used by both post handlers to record which cache outcome each request hit.
         */
        private static final Logger Log = LogManager.getLogger(DocumentController.class);
        private final TemplateRequestService templateRequestService;
        private final DocumentWorkflowService documentWorkflowService;
        private final ReportQueryService reportQueryService;

        /**
         * Constructor injection: the three services are final and set once, so every handler uses
         * the same instances.
         */
        public DocumentController(TemplateRequestService templateRequestService, DocumentWorkflowService documentWorkflowService, ReportQueryService reportQueryService) {
            this.templateRequestService = templateRequestService;
            this.documentWorkflowService = documentWorkflowService;
            this.reportQueryService = reportQueryService;
        }

        /**
         * Accepts and answers in XML or JSON. The signature declares Exception, but the body
         * catches every exception and returns it as a response.
         */
        @PostMapping(path = "/v2/document", consumes = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE}, produces = {
                MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
        @ResponseBody
        public ResponseEntity postDocument(HttpServletRequest request, @RequestBody Template template) throws Exception {
            // Any exception from the steps below is caught at the end and returned as a
            // ServiceError with status 400. This includes the exception thrown for a template
            // missing from the cache.
            try {
                // The cache lookup runs before every check, so the later steps work on the
                // template as this call left it. Its result selects one of the four branches
                // below.
                ResourceCache.TemplateCacheCheckResult cacheCheckResult = templateRequestService.refreshTemplateFromCache(template);
                switch (cacheCheckResult) {
                    case NotCachedResource -> Log.info("template Connection String is not pulling from cache: {}", template.getConnectionString());
                    case NotFoundInCache -> {
                        Log.info("template Connection String not found in cache: {}", template.getConnectionString());
                        // Thrown rather than returned, so the catch below turns it into a
                        // ServiceError body; an invalid id instead gets a plain text body.
                        throw new ReportGeneratorException("Could not find cached template in cache repository. Please make sure you are using the right TemplateID and that you have added the template to the cache.");
                    }
                    case FoundInCacheDataLoaded -> Log.info("template Connection String found in cache and data loaded: {}", template.getConnectionString());
                    case InvalidTemplateId -> {
                        Log.info("template Connection String has invalid TemplateID: {}", template.getConnectionString());
                        // Returns early with a bare string and status 400, skipping every check
                        // and the queueing.
                        return new ResponseEntity("Invalid templateID.", HttpStatus.BAD_REQUEST);
                    }
                }
                // The preparation calls run in this fixed order: data check, output format,
                // license and tokens against the request, datasets, then the GUID check. The first
                // call that throws ends the request before queueDocument is reached.
                templateRequestService.checkTemplateData(template);
                templateRequestService.normalizeOutputFormat(template);
                templateRequestService.checkLicenseAndTokens(template, request);
                templateRequestService.fillDatasets(template);
                templateRequestService.validateEmptyOrUuidGuid(template);
                // Reached only when every preparation step returned normally. The Document
                // returned carries the GUID the client polls with.
                Document queuedDocument = documentWorkflowService.queueDocument(template);
                return new ResponseEntity(queuedDocument, HttpStatus.OK);
            } catch (Exception ex) {
                return new ResponseEntity(new ServiceError(ex), HttpStatus.BAD_REQUEST);
            }
        }

        @GetMapping(value = "/v2/document/{guid}/status", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
        @ResponseBody
        public Object getDocumentStatus(HttpServletRequest request, @PathVariable("guid") @UUID String guid) throws Exception {
            // The Accept header decides whether the looked-up result is formatted as XML or JSON.
            boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
            // The only difference from getDocument is that this route passes false where that one
            // passes true, for the same DocGen type.
            return reportQueryService.checkForReport(guid, RepositoryStatus.REQUEST_TYPE.DocGen, false, isXML, null);
        }

        @GetMapping(value = "/v2/document/{guid}", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
        @ResponseBody
        public ResponseEntity getDocument(HttpServletRequest request, @PathVariable("guid") @UUID String guid) throws Exception {
            boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
            // Same lookup as the status route, with the third argument set to true.
            return reportQueryService.checkForReport(guid, RepositoryStatus.REQUEST_TYPE.DocGen, true, isXML, null);
        }

        /**
         * Returns the generated file instead of the Document object.
         *
         * @param guid guid for the generated file
         * @return Generated file
         * @throws Exception if anything goes wrong
         */
        @GetMapping(value = "/v2/document/{guid}/file", produces = MediaType.ALL_VALUE)
        @ResponseBody
        public Object getFile(@PathVariable("guid") @UUID String guid) throws Exception {
            // Uses the DocStream type and always passes false for the XML flag, because the
            // response is the raw generated file rather than a serialized object.
            return reportQueryService.checkForReport(guid, RepositoryStatus.REQUEST_TYPE.DocStream, true, false, null);
        }

        /**
         * Grab the Metadata of a document with the given GUID.
         *
         * @param request The current request.
         * @param guid    The identifier of the document to check
         * @return The Metadata relative to a specific document
         */
        @GetMapping(value = "/v2/document/{guid}/meta", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
        @ResponseBody
        public ResponseEntity getDocumentMeta(HttpServletRequest request, @PathVariable("guid") @UUID String guid) throws Exception {
            boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
            // The only lookup here that passes a URL, namely the full request URL, as the last
            // argument. It passes null when no request object is present.
            return reportQueryService.checkForReport(guid, RepositoryStatus.REQUEST_TYPE.DocGenMeta, false, isXML, request != null ? request.getRequestURL().toString() : null);
        }

        /**
         * Remove a document of a given guid from the repository.
         *
         * @param guid The identifier of the document to remove
         * @return The response of the delete operation
         */
        @DeleteMapping(value = {"/v2/document/{guid}"}, produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
        @ResponseBody
        public ResponseEntity deleteDocument(
                @PathVariable("guid") @UUID String guid) {
            // Deletes under the DocGen type, the same call the v1 delete route makes.
            return reportQueryService.deleteReport(guid, RepositoryStatus.REQUEST_TYPE.DocGen);
        }

        /////////////
        // V1 API:
        ////////////
        @PostMapping(path = "/v1/reports", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {
                MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
        @ResponseBody
        public ResponseEntity postReport(HttpServletRequest request, @RequestBody TemplateV1 template) throws Exception {
            // Handles errors the same way as postDocument: any exception becomes a ServiceError
            // with status 400.
            try {
                // The V1 template goes through the cache lookup before conversion. Its log lines
                // print getUri because TemplateV1 is logged by that field.
                ResourceCache.TemplateCacheCheckResult cacheCheckResult = templateRequestService.refreshTemplateFromCache(template);
                switch (cacheCheckResult) {
                    case NotCachedResource -> Log.info("template Connection String is not pulling from cache: {}", template.getUri());
                    case NotFoundInCache -> {
                        Log.info("template Connection String not found in cache: {}", template.getUri());
                        throw new ReportGeneratorException("Could not find cached template in cache repository. Please make sure you are using the right TemplateID and that you have added the template to the cache.");
                    }
                    case FoundInCacheDataLoaded -> Log.info("template Connection String found in cache and data loaded: {}", template.getUri());
                    case InvalidTemplateId -> {
                        Log.info("template Connection String has invalid TemplateID: {}", template.getUri());
                        return new ResponseEntity("Invalid templateID.", HttpStatus.BAD_REQUEST);
                    }
                }
                // Runs on the V1 object before conversion, so a failure here stops the request
                // before any Template is built.
                templateRequestService.checkTemplateData(template);
                if (Log.isDebugEnabled())
                    LogDebugHeaders();
                // Converts the V1 request into the Template model that the shared services work
                // on. From here on the converted copy is used, except that the license step also
                // reads the original.
                Template requestTemplate = new Template(template);
                templateRequestService.normalizeOutputFormat(requestTemplate);
                // Receives the converted template, the original V1 template and the request.
                templateRequestService.applyV1License(requestTemplate, template, request);
                // The V1 request's own isAsync flag is passed straight through, so the client's
                // choice decides how processV1 handles the request.
                ReportV1 generatedReport = documentWorkflowService.processV1(requestTemplate, template.isAsync());
                return new ResponseEntity(generatedReport, HttpStatus.OK);
            } catch (Exception ex) {
                return new ResponseEntity(new ServiceError(ex), HttpStatus.BAD_REQUEST);
            }
        }

        @GetMapping(value = "/v1/reports/{guid}", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
        @ResponseBody
        public Object getReport(final HttpServletRequest request, @PathVariable("guid") @UUID String guid) throws Exception {
            boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
            // Returns the full DocGen result with the same arguments as the v2 getDocument call.
            return reportQueryService.checkForReport(guid, RepositoryStatus.REQUEST_TYPE.DocGen, true, isXML, null);
        }

        @DeleteMapping(value = "/v1/reports/{guid}", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
        @ResponseBody
        public ResponseEntity deleteReport(@PathVariable("guid") @UUID String guid) {
            // Makes the same call as deleteDocument.
            return reportQueryService.deleteReport(guid, RepositoryStatus.REQUEST_TYPE.DocGen);
        }
    }
