/*
 * Extracts a template's tag tree over HTTP, either queued or returned immediately. The v2 POST
 * resolves a cached template, validates it, applies license and tokens, fills datasets, and
 * registers a TagTree request, returning its guid, tag and the submitted template data. The
 * status, result and delete endpoints then act on that guid through inherited helpers. The v1 POST
 * builds the tag tree synchronously and returns it as a UTF-8 string rather than a model object.
 */
package net.evsavo.JavaRESTfulEngine.Controller;

import SelreVan.TagTree;
import SelreVan.Template;
import SelreVan.TemplateV1;

import EvsavoRepository.RepositoryStatus;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;

import net.evsavo.JavaRESTfulEngine.BuinessLogic.ReportGeneratorException;
import net.evsavo.JavaRESTfulEngine.BuinessLogic.ResourceCache;
import net.evsavo.JavaRESTfulEngine.BuinessLogic.ToolsGenerator;
import net.evsavo.JavaRESTfulEngine.Interfaces.UUID;
import net.evsavo.util.StringUtils;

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
 * Tag tree controller.
 * This is Rest Controller for our app which provides Endpoints responsible for tag tree.
 */
@RestController
public class TagTreeController extends ControllerBase {
    private final static Logger Log = LogManager.getLogger(DocumentController.class);

    /**
     * POST /tagtree endpoint.
     * As result returns as xml or json tagtree object with filled property called Guid.
     *
     * @param request  the request
     * @param template the template
     * @return TagTree container as xml or json with guid
     * @throws Exception the exception
     */
    @PostMapping(path = "/v2/tagtree", consumes =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE}, produces =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity postTagTree(HttpServletRequest request, @RequestBody Template template) throws Exception {

        // Cache resolution works as in the other controllers. NotFoundInCache throws out of this
        // method uncaught, and InvalidTemplateId returns a 400 with a plain text body.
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

        // Validation, then license and tokens, then datasets: all three finish before the request
        // is stored, so the queued template carries their results.
        checkTemplateData(template);
        checkLicenseAndTokens(template, request);
        fillDatasets(template);

        // This only registers the request; the tree is fetched later with GET /v2/tagtree/{guid}.
        TagTree ret = ProcessTagTreeAsync(template);
        return new ResponseEntity(ret, HttpStatus.OK);
    }

    /**
     * GET /tagtree/{guid}/status endpoint
     *
     * @param request the request
     * @param guid    the guid
     * @return response Object containing Status Code and result as Status object
     * @throws Exception the exception
     */
    @GetMapping(value = "/v2/tagtree/{guid}/status", produces =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public Object getTagTreeStatus(HttpServletRequest request, @PathVariable("guid") @UUID String guid) throws Exception {
        boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
        // This passes false as the third flag; getTagTree below passes true for the same guid.
        return CheckForReport(guid, RepositoryStatus.REQUEST_TYPE.TagTree, false, isXML);
    }

    /**
     * GET /tagtree/{guid} endpoint
     * As result returns tag tree object.
     *
     * @param request the request
     * @param guid    the guid
     * @return the response entity.
     * @throws Exception the exception
     */
    @GetMapping(value = "/v2/tagtree/{guid}", produces =
            {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity getTagTree(HttpServletRequest request, @PathVariable("guid") @UUID String guid) throws Exception {
        boolean isXML = ControllerBase.checkIfAcceptIsXML(request);
        // This is the same TagTree lookup as the status endpoint, but with the third flag set to
        // true.
        return CheckForReport(guid, RepositoryStatus.REQUEST_TYPE.TagTree, true, isXML);
    }

    /**
     * Delete tag tree by providing its Guid.
     *
     * @param guid           the guid
     * @return response entity
     */

    @DeleteMapping(value = "/v2/tagtree/{guid}", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity deleteTagtree(@PathVariable("guid") @UUID String guid) {
        // Deletion targets the TagTree request type for this guid.
        ResponseEntity rtn = DeleteReport(guid, RepositoryStatus.REQUEST_TYPE.TagTree);
        return rtn;
    }

    /***
     * POST /tagtree endpoint.
     * As result returns the tag tree as a string.
     *
     * @param request the request
     * @param template the template
     * @return the tag tree as a string.
     * @throws Exception the exception
     */

    @PostMapping(path = "/v1/tagtree", consumes =
            {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}, produces =
            {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    @ResponseBody
    public Object postTagTreeV1(HttpServletRequest request, @RequestBody TemplateV1 template) throws Exception
    {
        // The v1 body is converted first, so validation and license handling run on the Template
        // form.
        Template templ = new Template(template);
        checkTemplateData(templ);

        if (Log.isDebugEnabled())
            LogDebugHeaders();


        // A license in the body takes precedence. Only when it is null or empty is
        // checkLicenseAndTokens called, so a body carrying a license also skips token handling.
        if (!StringUtils.isNullOrEmpty(template.getLicense())) {
            // Read license from request body
            templ.setLicense(template.getLicense());
        } else {
            // Check for license in other places
            checkLicenseAndTokens(templ, request);
        }

        // The tree is built synchronously and nothing is stored in the repository. Its bytes are
        // decoded as UTF-8 and returned as a plain string.
        byte[] tagTree = ToolsGenerator.getTagTree(templ);
        return new String(tagTree, StandardCharsets.UTF_8);
    }

    /**
     * Registers a TagTree request and returns a TagTree holding the new guid and tag. Its xml
     * field is set to the submitted template data, not to a generated tree.
     */
    private TagTree ProcessTagTreeAsync(Template template) {
        String guid = getRepository().createRequest(template, RepositoryStatus.REQUEST_TYPE.TagTree);

        TagTree tagTree = new TagTree();
        tagTree.setGuid(guid);
        tagTree.setTag(template.getTag());
        tagTree.setXml(template.getData());

        return tagTree;
    }

}
