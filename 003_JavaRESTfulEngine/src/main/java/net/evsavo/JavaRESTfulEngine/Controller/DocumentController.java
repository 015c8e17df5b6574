/*
 * Accepts report templates over HTTP, queues or runs report generation, and later serves the
 * status, result, file or metadata for a returned guid, or deletes it. The v2 POST resolves a
 * cached template, validates and normalizes it, applies license and tokens, fills datasets, then
 * registers an asynchronous DocGen request in the repository and returns only the new guid and
 * tag. The v1 POST does its own checks, converts the body to a Template, and either queues it the
 * same way or generates the report at once, depending on the body's async flag. Every GET and
 * DELETE endpoint delegates to inherited helpers keyed by guid and request type, so a client must
 * POST first and then use the guid it gets back.
 */
package net.evsavo.JavaRESTfulEngine.Controller;

import SelreVan.Document;
import SelreVan.DocumentPerformance;
import SelreVan.ReportV1;
import SelreVan.ServiceError;
import SelreVan.Template;
import SelreVan.TemplateV1;

import EvsavoRepository.RepositoryStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.JAXBException;

import java.util.regex.Pattern;

import net.evsavo.JavaRESTfulEngine.BuinessLogic.ReportGenerator;
import net.evsavo.JavaRESTfulEngine.BuinessLogic.ReportGeneratorException;
import net.evsavo.JavaRESTfulEngine.BuinessLogic.ResourceCache;
import net.evsavo.JavaRESTfulEngine.Interfaces.UUID;
import net.evsavo.JavaRESTfulEngine.util.FileSystemUtils;
import net.evsavo.util.StringUtils;

import org.apache.commons.lang3.NotImplementedException;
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
 * Document controller.
 * This is Rest Controller for our app which provides Endpoints responsible for documents. 
 */
@RestController
public class DocumentController extends ControllerBase
{
    /**
     * Debug-level checks on this logger decide whether request headers and raw content are dumped
     * before a failure.
     */
    private static final Logger Log = LogManager.getLogger(DocumentController.class);

    /**
     * POST /document endpoint.
     * If Guid is filled it should have correct format regarding to regular expression.
     * As result returns as xml or json document object with filled property called Guid.
     *
     * @param request  the request
     * @param template the template
     * @return response entity
     * @throws Exception the exception
     */
    @PostMapping(path = "/v2/document", consumes =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE}, produces =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity postDocument(HttpServletRequest request, @RequestBody Template template) throws Exception {
        // Any exception raised in this block becomes a 400 response with a ServiceError body
        // instead of propagating. This includes the ReportGeneratorException for a missing cached
        // template or output format.
        try {

            // The cache lookup may rewrite the template in place, so all later validation sees the
            // cached content. Only NotFoundInCache and InvalidTemplateId stop the request; the
            // other two results fall through to normal processing.
            ResourceCache.TemplateCacheCheckResult cacheCheckResult = resourceCache.updateTemplateFromResourceCache(template);
            switch (cacheCheckResult) {
                case NotCachedResource:
                    Log.info("template Connection String is not pulling from cache: {}", template.getConnectionString());
                    break;
                case NotFoundInCache:
                    Log.info("template Connection String not found in cache: {}", template.getConnectionString());
                    // The outer catch handles this throw, so the client gets a 400 with a
                    // ServiceError body.
                    throw new ReportGeneratorException("Could not find cached template in cache repository. Please make sure you are using the right TemplateID and that you have added the template to the cache.");
                case FoundInCacheDataLoaded:
                    Log.info("template Connection String found in cache and data loaded: {}", template.getConnectionString());
                    break;
                case InvalidTemplateId:
                    Log.info("template Connection String has invalid TemplateID: {}", template.getConnectionString());
                    // Unlike the other failures, this case returns a plain text body rather than a
                    // ServiceError.
                    return new ResponseEntity("Invalid templateID.", HttpStatus.BAD_REQUEST);
            }

            checkTemplateData(template);

            // This null check must stay before the lowercasing below, because calling toLowerCase
            // on null would throw.
            if (template.getOutputFormat() == null) {
                throw new ReportGeneratorException("OutputFormat not provided. Specify the output format.");
            }

            // Lowercasing means later format handling sees a single case; for example "PDF" is
            // stored as "pdf".
            template.setOutputFormat(template.getOutputFormat().toLowerCase());

            // License and tokens are applied, then datasets are filled, both before the request is
            // stored, so the queued template already carries them.
            checkLicenseAndTokens(template, request);
            fillDatasets(template);

            // If GUID set, check that it is valid.
            Pattern pGUID = Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");

            // A null or empty guid skips the check. A supplied guid must be a lowercase,
            // hyphenated UUID with version digit 1 to 5 and variant digit 8, 9, a or b. For
            // example, "123e4567-e89b-42d3-a456-426614174000" passes, but the same value in
            // uppercase fails and returns 400.
            if (!StringUtils.isNullOrEmpty(template.getGuid())) {
                if (!pGUID.matcher(template.getGuid()).matches()) {
                    return new ResponseEntity("Guid should be empty.", HttpStatus.BAD_REQUEST);
                }
            }

            // This only registers the request; the document is produced later and fetched through
            // the GET endpoints below.
            SelreVan.Document ret = ProcessTemplate(template);
            return new ResponseEntity(ret, HttpStatus.OK);
        } catch (Exception ex) {
            return new ResponseEntity(new ServiceError(ex), HttpStatus.BAD_REQUEST);
        }
    }


    /**
     * GET /document/{guid}/status endpoint
     *
     * @param request the request
     * @param guid    the guid
     * @return response Object containing Status Code and result as Status object
     * @throws Exception the exception
     */
    @GetMapping(value = "/v2/document/{guid}/status", produces =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public Object getDocumentStatus(HttpServletRequest request, @PathVariable("guid") @UUID String guid) throws Exception {
        // The Accept header decides whether the status is serialized as XML or JSON.
        boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
        // This passes false as the third flag, as the meta endpoint does. The document, file and
        // v1 report endpoints pass true.
        return CheckForReport(guid, RepositoryStatus.REQUEST_TYPE.DocGen, false, isXML);
    }

    /**
     * GET /document/{guid} endpoint
     * Document has to be created as separate request.
     *
     * @param request the request
     * @param guid    the guid
     * @return response entity
     * @throws Exception the exception
     */
    @GetMapping(value = "/v2/document/{guid}", produces =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity getDocument(HttpServletRequest request, @PathVariable("guid") @UUID String guid) throws Exception {
        boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
        // This is the same DocGen lookup as the status endpoint, but with the third flag set to
        // true.
        return CheckForReport(guid, RepositoryStatus.REQUEST_TYPE.DocGen, true, isXML);
    }

    /**
     * GET /document/{guid}/file endpoint
     *
     * @param guid the guid
     * @return response entity
     * @throws Exception the exception
     */
    @GetMapping(value = "/v2/document/{guid}/file", produces = "*/*")
    @ResponseBody
    public Object getFile(@PathVariable("guid") @UUID String guid) throws Exception {
        // This endpoint uses the DocStream request type and always passes false for the XML flag.
        // It ignores the Accept header because the endpoint produces any media type.
        return CheckForReport(guid, RepositoryStatus.REQUEST_TYPE.DocStream, true, false);
    }

    /**
     * GET /document/{guid}/meta endpoint
     *
     * @param request the request
     * @param guid    the guid
     * @return response entity
     * @throws Exception the exception
     */
    @GetMapping(value = "/v2/document/{guid}/meta", produces =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity getDocumentMeta(HttpServletRequest request, @PathVariable("guid") @UUID String guid) throws Exception {
        boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
        // Metadata is looked up under the DocGenMeta request type for the same guid.
        return CheckForReport(guid, RepositoryStatus.REQUEST_TYPE.DocGenMeta, false, isXML);
    }

    /**
     * Delete document by providing its Guid.
     *
     * @param guid           the guid
     * @return response entity
     */

    @DeleteMapping(value = "/v2/document/{guid}", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity deleteDocument(@PathVariable("guid") @UUID String guid) {
        // Deletion uses the DocGen type, the same one deleteReport uses for v1 guids.
        ResponseEntity rtn = DeleteReport(guid, RepositoryStatus.REQUEST_TYPE.DocGen);
        return rtn;
    }

    /**
     * POST /reports endpoint
     * As result returns as xml or json report object.
     *
     * @param request  the request
     * @param template the template
     * @return response entity
     * @throws Exception the exception
     */
    @PostMapping(path = "/v1/reports", consumes =
            {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity postReport(HttpServletRequest request, @RequestBody TemplateV1 template) throws Exception {
        // As in the v2 endpoint, every exception thrown below becomes a 400 with a ServiceError
        // body.
        try {
            // TemplateV1 has no connection string, so the cache outcomes are logged with its uri
            // instead.
            ResourceCache.TemplateCacheCheckResult cacheCheckResult = resourceCache.updateTemplateFromResourceCache(template);
            switch (cacheCheckResult) {
                case NotCachedResource:
                    Log.info("template Connection String is not pulling from cache: {}", template.getUri());
                    break;
                case NotFoundInCache:
                    Log.info("template Connection String not found in cache: {}", template.getUri());
                    throw new ReportGeneratorException("Could not find cached template in cache repository. Please make sure you are using the right TemplateID and that you have added the template to the cache.");
                case FoundInCacheDataLoaded:
                    Log.info("template Connection String found in cache and data loaded: {}", template.getUri());
                    break;
                case InvalidTemplateId:
                    Log.info("template Connection String has invalid TemplateID: {}", template.getUri());
                    return new ResponseEntity("Invalid templateID.", HttpStatus.BAD_REQUEST);
            }

            // A template must carry inline data or a non-empty uri. When it has neither, headers
            // and raw content are logged at debug level before the request fails.
            if (template.getData() == null && (template.getUri() == null || template.getUri().isEmpty())) {
                if (Log.isDebugEnabled()) {
                    LogDebugHeaders();
                    LogRawIncomingContent();
                }
                throw new ReportGeneratorException("Template not provided. Specify the Data or Uri element.");
            }


            if (template.getOutputFormat() == null) {
                throw new ReportGeneratorException("OutputFormat not provided. Specify the output format.");
            }

            template.setOutputFormat(template.getOutputFormat().toLowerCase());

            // A license in the request header takes precedence. Otherwise the configured license
            // from getLicense is applied only when it is non-empty; if it is empty, whatever
            // license the body carried stays.
            if (request != null && request.getHeader("X-EVSAVO-LICENSE") != null) {
                // we have a license in the header
                template.setLicense(request.getHeader("X-EVSAVO-LICENSE"));
                if (Log.isDebugEnabled()) {
                    // The key is masked in the log. An empty key logs as empty, a key under 12
                    // characters logs as eight X's, and a longer key shows only its last 12
                    // characters. For example, a 36-character key logs as the fixed X prefix
                    // followed by its final 12 characters.
                    Log.debug("Using license key " + (template.getLicense().isEmpty()
                            ? template.getLicense()
                            : template.getLicense().length() < 12
                            ? "XXXXXXXX"
                            : "XXXXXXXX-XXXX-XXXX-XXXX-" + template.getLicense().substring(template.getLicense().length() - 12)) + "from header");
                }
            } else {
                String licenseStr = getLicense();
                if (!StringUtils.isNullOrEmpty(licenseStr)) template.setLicense(licenseStr);
            }

            // The v1 body is converted to a Template, so both API versions share the same
            // processing methods.
            ReportV1 ret = ProcessTemplateV1(new Template(template), template.isAsync());
            return new ResponseEntity(ret, HttpStatus.OK);
        } catch (Exception ex) {
            return new ResponseEntity(new ServiceError(ex), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * GET /reports/{guid} endpoint
     *
     * @param request the request
     * @param guid    the guid
     * @return response object
     * @throws Exception the exception
     */
    @GetMapping(value = "/v1/reports/{guid}", produces =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public Object getReport(HttpServletRequest request, @PathVariable("guid") @UUID String guid) throws Exception {
        boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
        // The v1 report fetch is the same DocGen lookup, with the same flags, as GET
        // /v2/document/{guid}.
        return CheckForReport(guid, RepositoryStatus.REQUEST_TYPE.DocGen, true, isXML);
    }

    /**
     * Creates a DocGen request in the repository and records its guid as accepted. When
     * performance logging is on, it stores a performance record keyed by the template's own guid,
     * and writes it to a file instead if the repository throws NotImplementedException. It returns
     * a Document with only guid and tag set.
     */
    private SelreVan.Document ProcessTemplate(Template template) throws JAXBException {
        String guid = getRepository().createRequest(template, RepositoryStatus.REQUEST_TYPE.DocGen);
        FileSystemUtils.addAcceptedRequest(guid);
        if (FileSystemUtils.PerfLogging) {
            DocumentPerformance docPerf = new DocumentPerformance(template.getGuid());
            try {
                getRepository().saveDocumentPerformanceObject(docPerf, template.getGuid());
            } catch (NotImplementedException ex) {
                // repository can't store it, so write docPerf to a file instead
                String fileName = template.getGuid() + ".docPerformance";
                // The bare name, the template guid plus ".docPerformance", is resolved to a full
                // path before the record is written.
                fileName = FileSystemUtils.getFullFilename(fileName);
                FileSystemUtils.writeDataContractToFile(docPerf, fileName);
            }
        }

        Document tempDoc = new Document();
        tempDoc.setGuid(guid);
        tempDoc.setTag(template.getTag());

        return tempDoc;
    }

    /**
     * Delete report by providing its Guid.
     *
     * @param guid           the guid
     * @return response entity
     */

    @DeleteMapping(value = "/v1/reports/{guid}", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @ResponseBody
    public ResponseEntity deleteReport(@PathVariable("guid") @UUID String guid) {
        // This behaves exactly like deleteDocument: a DocGen deletion by guid.
        ResponseEntity rtn = DeleteReport(guid, RepositoryStatus.REQUEST_TYPE.DocGen);
        return rtn;
    }

    /**
     * A fresh random UUID overwrites any guid that came in the body. When async is true, the
     * template is queued through ProcessTemplate and the returned Document is wrapped. When it is
     * false, the report is generated now and returned finished.
     */
    private ReportV1 ProcessTemplateV1(Template template, boolean async) throws JAXBException {
        template.setGuid(java.util.UUID.randomUUID().toString());
        if (async) {
            SelreVan.Document tempDoc = ProcessTemplate(template);
            return new ReportV1(tempDoc);
        } else {
            return GenerateReport(template);
        }
    }

    /**
     * As result returns a ReportV1 object.
     * @param template the template
     * @return ReportV1
     */
    private ReportV1 GenerateReport(Template template) {
        // Generation runs synchronously on the request thread. The assert is checked only when JVM
        // assertions are enabled.
        Document doc = ReportGenerator.generate(template);
        assert doc != null;
        ReportV1 report = new ReportV1(doc);

        return report;
    }
}
