/*
 * Exposes the metrics endpoints, which follow the same pattern as document generation.
 * TemplateRequestService prepares a posted Template and MetricsWorkflowService queues it. The
 * client then reads the status or result, or deletes it, by GUID through ReportQueryService under
 * the Metrics request type. The v1 route skips the cache and the queue and returns generated
 * MetricsV1 directly; when the Accept header asks for XML, it formats that result as XML text
 * itself. Debug output is guarded, so the format calls run only when debug logging is on.
 */
package net.evsavo.JavaRESTfulEngine.Controller;

import SelreVan.Metrics;
import SelreVan.MetricsV1;
import SelreVan.Template;
import SelreVan.TemplateV1;

import EvsavoRepository.RepositoryStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.JAXBException;

import net.evsavo.JavaRESTfulEngine.Interfaces.UUID;
import net.evsavo.JavaRESTfulEngine.service.MetricsWorkflowService;
import net.evsavo.JavaRESTfulEngine.service.ReportGeneratorException;
import net.evsavo.JavaRESTfulEngine.service.ReportQueryService;
import net.evsavo.JavaRESTfulEngine.service.ResourceCache;
import net.evsavo.JavaRESTfulEngine.service.TemplateRequestService;
import net.evsavo.JavaRESTfulEngine.util.FileSystemUtils;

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

@RestController
public class MetricsController extends ControllerBase {

    private static final Logger Log = LogManager.getLogger(MetricsController.class);
    private final TemplateRequestService templateRequestService;
    private final MetricsWorkflowService metricsWorkflowService;
    private final ReportQueryService reportQueryService;

    public MetricsController(TemplateRequestService templateRequestService, MetricsWorkflowService metricsWorkflowService, ReportQueryService reportQueryService) {
        this.templateRequestService = templateRequestService;
        this.metricsWorkflowService = metricsWorkflowService;
        this.reportQueryService = reportQueryService;
    }

    @PostMapping(path = "/v2/metrics", consumes = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE},
            produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public final ResponseEntity postMetrics(HttpServletRequest request, @RequestBody Template template) throws JAXBException {
        // This method has no try/catch. The exception thrown for a template missing from the
        // cache, and any failure in the checks below, leave the method rather than being turned
        // into a ServiceError as the document controller does.
        ResourceCache.TemplateCacheCheckResult cacheCheckResult = templateRequestService.refreshTemplateFromCache(template);
        switch (cacheCheckResult){
            case NotCachedResource -> Log.info("template Connection String is not pulling from cache: {}", template.getConnectionString());
            case NotFoundInCache -> {
                Log.info("template Connection String not found in cache: {}", template.getConnectionString());
                throw new ReportGeneratorException("Could not find cached template in cache repository. Please make sure you are using the right TemplateID and that you have added the template to the cache.");
            }
            case FoundInCacheDataLoaded -> Log.info("template Connection String found in cache and data loaded: {}", template.getConnectionString());
            case InvalidTemplateId -> {
                Log.info("template Connection String has invalid TemplateID: {}", template.getConnectionString());
                // An invalid template id returns a plain text 400, and nothing is queued.
                return new ResponseEntity("Invalid templateID.", HttpStatus.BAD_REQUEST);
            }
        }
        // Only the data check, the optional header dump and the license and token check run before
        // queueMetrics. Output format normalization and dataset filling are not called on this
        // route.
        templateRequestService.checkTemplateData(template);
        if(Log.isDebugEnabled())
            LogDebugHeaders();
        templateRequestService.checkLicenseAndTokens(template, request);
        Metrics result = metricsWorkflowService.queueMetrics(template);
        // The isDebugEnabled guard keeps String.format from running on every request when debug
        // logging is off.
        if (Log.isDebugEnabled())
            Log.debug(String.format("Metrics post(Tag=%1$s, Guid=%2$s) = %3$s", template.getTag(), template.getGuid(), result));
        return new ResponseEntity(result, HttpStatus.OK);
    }

    @GetMapping(value = "/v2/metrics/{guid}/status", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public final ResponseEntity getMetricsStatus(HttpServletRequest request, @PathVariable("guid") @UUID String guid) {
        boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
        // Passing false selects the status form of the lookup; getMetrics below passes true.
        ResponseEntity result = reportQueryService.checkForReport(guid, RepositoryStatus.REQUEST_TYPE.Metrics, false, isXML, null);
        if (Log.isDebugEnabled())
            Log.debug(String.format("Metrics Status(%1$s) = %2$s", guid, result));
        return result;

    }

    @GetMapping(value = "/v2/metrics/{guid}", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public final ResponseEntity getMetrics(HttpServletRequest request, @PathVariable("guid") @UUID String guid) {
        boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
        // Both getters log with the same "Metrics Status" format, so a debug line alone does not
        // show which route was called.
        ResponseEntity result = reportQueryService.checkForReport(guid, RepositoryStatus.REQUEST_TYPE.Metrics, true, isXML, null);
        if (Log.isDebugEnabled())
            Log.debug(String.format("Metrics Status(%1$s) = %2$s", guid, result));
        return result;
    }

    @DeleteMapping(value = {"/v2/metrics/{guid}"}, produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity deleteMetrics(
            @PathVariable("guid") @UUID String guid) {
        // Removes the stored result under the Metrics type only.
        return reportQueryService.deleteReport(guid, RepositoryStatus.REQUEST_TYPE.Metrics);
    }

    /////////////
    // V1 API:
    ////////////
    /**
     * Generate an MetricsV1 result based on the given Request.
     * Path: /v1/metrics
     *
     * @param request    the current HTTP request
     * @param templateV1 the template in the V1 schema
     * @return the generated metrics, as XML text if the client accepts XML
     * @throws Exception if anything goes wrong
     */
    @PostMapping(path = "/v1/metrics", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @ResponseBody
    public final ResponseEntity postMetricsV1(HttpServletRequest request, @RequestBody TemplateV1 templateV1) throws Exception {
        // Converts first and runs every check on the converted copy; this route never consults the
        // template cache.
        Template template = new Template(templateV1);

        templateRequestService.checkTemplateData(template);
        if(Log.isDebugEnabled())
            LogDebugHeaders();
        // The license step reads the original V1 object alongside the converted template and the
        // request.
        templateRequestService.applyV1License(template, templateV1, request);
        MetricsV1 generatedMetrics = metricsWorkflowService.generateMetricsV1(template);
        String accept = request.getHeader("Accept");
        boolean isXML = accept != null && accept.contains(MediaType.APPLICATION_XML.toString());
        if (isXML) {
            // Serializes the result to XML text here and sends it with an explicit XML content
            // type.
            String response = FileSystemUtils.getResponseString(generatedMetrics, MetricsV1.class);
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_XML)
                    .body(response);
        }
        // Otherwise returns the object itself, leaving serialization to the framework's content
        // negotiation.
        return ResponseEntity.ok(generatedMetrics);
    }
}
