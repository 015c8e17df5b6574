/*
 * Computes template metrics over HTTP, either queued for later retrieval or returned at once. The
 * v2 POST resolves a cached template, validates it, applies license and tokens, and registers a
 * Metrics request in the repository, returning only its guid and tag. The status, result and
 * delete endpoints then look that request up by guid through inherited helpers. The v1 POST
 * computes metrics synchronously with ToolsGenerator and returns them directly, serializing to XML
 * itself when the Accept header asks for it. Neither POST method here catches exceptions, so
 * failures propagate out of the method rather than becoming a ServiceError body.
 */
package net.evsavo.JavaRESTfulEngine.Controller;

import SelreVan.Metrics;
import SelreVan.MetricsV1;
import SelreVan.Template;
import SelreVan.TemplateV1;

import EvsavoRepository.RepositoryStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.JAXBException;

import net.evsavo.JavaRESTfulEngine.BuinessLogic.ReportGeneratorException;
import net.evsavo.JavaRESTfulEngine.BuinessLogic.ResourceCache;
import net.evsavo.JavaRESTfulEngine.BuinessLogic.ToolsGenerator;
import net.evsavo.JavaRESTfulEngine.Interfaces.UUID;
import net.evsavo.JavaRESTfulEngine.util.FileSystemUtils;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.TemplateInfo;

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
 * Metrics controller.
 * This is Rest Controller for our app which provides Endpoints responsible for metrics.
 */
@RestController
public class MetricsController extends ControllerBase {
    /**
     * Debug checks on this logger gate header dumps and result logging in every endpoint.
     */
    private final static Logger Log = LogManager.getLogger(MetricsController.class);

    /**
     * POST /metrics endpoint.
     * As result returns as xml or json metrics object with filled property called Guid.
     *
     * @param request  the request
     * @param template The document template
     * @return response entity
     * @throws JAXBException the jaxb exception
     */
    @PostMapping(path = "/v2/metrics", consumes =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE}, produces =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public final ResponseEntity postMetrics(HttpServletRequest request, @RequestBody Template template) throws JAXBException {

        // Cache resolution works as in the document endpoint, except that the NotFoundInCache
        // exception is not caught in this method. InvalidTemplateId returns a 400 with a text
        // body.
        ResourceCache.TemplateCacheCheckResult cacheCheckResult = resourceCache.updateTemplateFromResourceCache(template);
        switch (cacheCheckResult) {
            case NotCachedResource:
                Log.info("template Connection String is not pulling from cache: {}", template.getConnectionString());
                break;
            case NotFoundInCache:
                Log.info("template Connection String not found in cache: {}", template.getConnectionString());
                throw new ReportGeneratorException("Could not find cached template in cache repository. Please make sure you are using the right TemplateID and that you have added the template to the cache.");
            case FoundInCacheDataLoaded:
                Log.info("template Connection String found in cache and data loaded: {}", template.getConnectionString());
                break;
            case InvalidTemplateId:
                Log.info("template Connection String has invalid TemplateID: {}", template.getConnectionString());
                return new ResponseEntity("Invalid templateID.", HttpStatus.BAD_REQUEST);
        }

        // Validation runs before license handling, so an invalid template fails without any
        // license lookup.
        checkTemplateData(template);

        if (Log.isDebugEnabled()) {
            LogDebugHeaders();
        }

        // License and tokens are applied before the request is stored, so the queued template
        // carries them.
        checkLicenseAndTokens(template, request);

        // Only guid and tag are filled in here; the computed metrics are fetched later with GET
        // /v2/metrics/{guid}.
        Metrics result = ProcessTemplateMetricsAsync(template);

        if (Log.isDebugEnabled()) {
            // The result is formatted through its toString.
            Log.debug(String.format("Metrics post(Tag=%1$s, Guid=%2$s) = %3$s", template.getTag(), template.getGuid(), result));
        }

        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    /**
     * GET /metrics/{id}/status endpoint
     *
     * @param request the request
     * @param guid    the guid
     * @return response Object containing Status Code and result as Status object
     */
    @GetMapping(value = "/v2/metrics/{guid}/status", produces =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public final ResponseEntity getMetricsStatus(HttpServletRequest request, @PathVariable("guid") @UUID String guid) {
        boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
        // This passes false as the third flag; getMetrics below passes true for the same guid.
        ResponseEntity result = this.CheckForReport(guid, RepositoryStatus.REQUEST_TYPE.Metrics, false, isXML);
        if (Log.isDebugEnabled()) {
            Log.debug(String.format("Metrics Status(%1$s) = %2$s", guid, result));
        }

        return result;
    }

    /**
     * GET /metrics/{id} endpoint
     * As result returns metrics object.
     *
     * @param request the request
     * @param guid    the guid
     * @return response entity
     */
    @GetMapping(value = "/v2/metrics/{guid}", produces =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public final ResponseEntity getMetrics(HttpServletRequest request, @PathVariable("guid") @UUID String guid) {
        boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
        // This is the same Metrics lookup as the status endpoint, but with the third flag set to
        // true.
        ResponseEntity result = this.CheckForReport(guid, RepositoryStatus.REQUEST_TYPE.Metrics, true, isXML);
        if (Log.isDebugEnabled()) {
            Log.debug(String.format("Metrics Status(%1$s) = %2$s", guid, result));
        }

        return result;
    }


    /**
     * Delete metrics by providing its Guid.
     *
     * @param guid           the guid
     * @return response entity
     */

    @DeleteMapping(value = "/v2/metrics/{guid}", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity deleteMetrics(@PathVariable("guid") @UUID String guid) {
        // Deletion targets the Metrics request type for this guid.
        ResponseEntity rtn = DeleteReport(guid, RepositoryStatus.REQUEST_TYPE.Metrics);
        return rtn;
    }

    /**
     * POST /metrics endpoint.
     * As result returns as xml or json metrics object.
     *
     * @param request    the request
     * @param templateV1 The document template
     * @return the response entity
     * @throws Exception the exception
     */
    @PostMapping(path = "/v1/metrics", consumes =
            {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces =
            {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @ResponseBody
    public final ResponseEntity postMetricsV1(HttpServletRequest request, @RequestBody TemplateV1 templateV1) throws Exception {
        // The v1 body is converted first, so validation and license handling run on the Template
        // form.
        Template template = new Template(templateV1);
        checkTemplateData(template);

        if (Log.isDebugEnabled()) {
            LogDebugHeaders();
        }

        // A license in the body takes precedence. Only when it is null or empty is
        // checkLicenseAndTokens called, so a body carrying a license also skips token handling.
        if (!StringUtils.isNullOrEmpty(templateV1.getLicense())) {
            // Read license from request body
            template.setLicense(templateV1.getLicense());
        } else {
            // Check for license in other places
            checkLicenseAndTokens(template, request);
        }

        // Metrics are computed synchronously; nothing is stored in the repository and no guid is
        // issued.
        TemplateInfo ti = ToolsGenerator.getMetrics(template);
        MetricsV1 ret = MetricsV1.Create(ti);

        // Find Accept header in request
        String acceptHeader = request.getHeader("Accept");
        boolean isXML = acceptHeader != null && acceptHeader.contains(MediaType.APPLICATION_XML.toString());

        if (isXML) {
            // The XML is serialized to a string here and sent with an explicit XML content type.
            String response = FileSystemUtils.getResponseString(ret, MetricsV1.class);
            return ResponseEntity
                    .ok()
                    .contentType(MediaType.APPLICATION_XML)
                    .body(response);
        }

        // For JSON, the framework serializes the MetricsV1 object itself.
        return ResponseEntity.ok(ret);
    }

    /**
     * Registers a Metrics request in the repository and returns a Metrics object with only guid
     * and tag set; the metrics themselves are computed elsewhere.
     */
    private Metrics ProcessTemplateMetricsAsync(Template template) throws JAXBException {
        String guid = getRepository().createRequest(template, RepositoryStatus.REQUEST_TYPE.Metrics);

        Metrics metrics = new Metrics();
        metrics.setGuid(guid);
        metrics.setTag(template.getTag());

        return metrics;
    }
}
