/*
 * Exposes the tag tree endpoints: posting a template queues a tag tree, whose status and result
 * are then read or deleted by GUID through ReportQueryService under the TagTree type. The v2 post
 * runs the cache lookup and the TemplateRequestService checks before TagTreeWorkflowService queues
 * the work. The v1 post converts a TemplateV1 and returns the generated tag tree from the same
 * call.
 */
package net.evsavo.JavaRESTfulEngine.Controller;

import SelreVan.TagTree;
import SelreVan.Template;
import SelreVan.TemplateV1;

import EvsavoRepository.RepositoryStatus;

import jakarta.servlet.http.HttpServletRequest;

import net.evsavo.JavaRESTfulEngine.Interfaces.UUID;
import net.evsavo.JavaRESTfulEngine.service.ReportGeneratorException;
import net.evsavo.JavaRESTfulEngine.service.ReportQueryService;
import net.evsavo.JavaRESTfulEngine.service.ResourceCache;
import net.evsavo.JavaRESTfulEngine.service.TagTreeWorkflowService;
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

@RestController
public class TagTreeController extends ControllerBase {

    private static final Logger Log = LogManager.getLogger(TagTreeController.class);
    private final TemplateRequestService templateRequestService;
    private final TagTreeWorkflowService tagTreeWorkflowService;
    private final ReportQueryService reportQueryService;

    /**
     * The three services are injected once and stay fixed for the life of the controller.
     */
    public TagTreeController(TemplateRequestService templateRequestService, TagTreeWorkflowService tagTreeWorkflowService, ReportQueryService reportQueryService) {
        this.templateRequestService = templateRequestService;
        this.tagTreeWorkflowService = tagTreeWorkflowService;
        this.reportQueryService = reportQueryService;
    }

    @PostMapping(path = "/v2/tagtree", consumes = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE}, produces = {
            MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity postTagTree(HttpServletRequest request, @RequestBody Template template) throws Exception {
        // The cache outcome is resolved first. This method has no try/catch, so the exception
        // thrown for a template missing from the cache leaves the method rather than becoming a
        // ServiceError.
        ResourceCache.TemplateCacheCheckResult cacheCheckResult = templateRequestService.refreshTemplateFromCache(template);
        switch (cacheCheckResult) {
            case NotCachedResource -> Log.info("template Connection String is not pulling from cache: {}", template.getConnectionString());
            case NotFoundInCache -> {
                Log.info("template Connection String not found in cache: {}", template.getConnectionString());
                throw new ReportGeneratorException("Could not find cached template in cache repository. Please make sure you are using the right TemplateID and that you have added the template to the cache.");
            }
            case FoundInCacheDataLoaded -> Log.info("template Connection String found in cache and data loaded: {}", template.getConnectionString());
            case InvalidTemplateId -> {
                Log.info("template Connection String has invalid TemplateID: {}", template.getConnectionString());
                // An invalid id returns a plain text 400, and the checks below never run.
                return new ResponseEntity("Invalid templateID.", HttpStatus.BAD_REQUEST);
            }
        }
        // Runs the data check, the license and token check, then dataset filling, in that order.
        // Unlike the v2 document route, output format normalization and the GUID validation step
        // are not called.
        templateRequestService.checkTemplateData(template);
        templateRequestService.checkLicenseAndTokens(template, request);
        templateRequestService.fillDatasets(template);
        // The queued TagTree carries the GUID the client uses on the status and result routes.
        TagTree queuedTagTree = tagTreeWorkflowService.queueTagTree(template);
        return new ResponseEntity(queuedTagTree, HttpStatus.OK);
    }

    @GetMapping(value = "/v2/tagtree/{guid}/status", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public Object getTagTreeStatus(HttpServletRequest request, @PathVariable("guid") @UUID String guid) throws Exception {
        boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
        // Status form of the TagTree lookup; getTagTree passes true here instead of false.
        return reportQueryService.checkForReport(guid, RepositoryStatus.REQUEST_TYPE.TagTree, false, isXML, null);
    }

    @GetMapping(value = "/v2/tagtree/{guid}", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity getTagTree(HttpServletRequest request, @PathVariable("guid") @UUID String guid) throws Exception {
        boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
        // Full result form of the same lookup, formatted as XML when the Accept header asks for
        // it.
        return reportQueryService.checkForReport(guid, RepositoryStatus.REQUEST_TYPE.TagTree, true, isXML, null);
    }

    @DeleteMapping(value = {"/v2/tagtree/{guid}"}, produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity deleteTagtree(@PathVariable("guid") @UUID String guid) {
        // Deletes the stored result under the TagTree type.
        return reportQueryService.deleteReport(guid, RepositoryStatus.REQUEST_TYPE.TagTree);
    }

    /**
     * Scan a template using the TemplateV1 schema.
     *
     * @param request    the current HTTP request
     * @param templateV1 the template in the V1 schema
     * @return the generated tag tree
     * @throws Exception if anything goes wrong
     */
    @PostMapping(path = "/v1/tagtree", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @ResponseBody
    public Object postTagTreeV1(HttpServletRequest request, @RequestBody TemplateV1 templateV1) throws Exception {
        // The v1 route converts first, skips the template cache, and runs its checks on the
        // converted copy.
        Template template = new Template(templateV1);

        templateRequestService.checkTemplateData(template);
        if(Log.isDebugEnabled())
            LogDebugHeaders();
        // The license step receives the converted template and the original V1 template together
        // with the request.
        templateRequestService.applyV1License(template, templateV1, request);
        // The generated result is returned as is, and the framework serializes it.
        return tagTreeWorkflowService.generateTagTreeV1(template);
    }
}
