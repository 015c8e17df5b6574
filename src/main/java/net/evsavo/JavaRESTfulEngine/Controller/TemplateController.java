/*
 * Manages the template cache over HTTP: clients add a template, list the cached templates'
 * metadata, fetch one by id, or delete one, each through a single call to TemplateCacheService.
 * Every handler catches all exceptions and turns them into a ServiceError, with 500 for add and
 * delete and 404 for the two reads. Before touching the cache, the get and delete routes ask the
 * service whether the id is blocked and reject a blocked id with 400. Two CachedResource types
 * appear: the imported SelreVan one is the request body, while responses use the fully
 * qualified AccessProviders model.
 */
package net.evsavo.JavaRESTfulEngine.Controller;

import SelreVan.CachedResource;
import SelreVan.ServiceError;

import java.util.List;

import net.evsavo.JavaRESTfulEngine.service.TemplateCacheService;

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
public class TemplateController extends ControllerBase {

    private static final Logger Log = LogManager.getLogger(TemplateController.class);
    private final TemplateCacheService templateCacheService;

    /**
     * The single cache service is injected once and used by every handler.
     */
    public TemplateController(TemplateCacheService templateCacheService) {
        this.templateCacheService = templateCacheService;
    }


    /**
     * Controller method to add a template to the cache repository.
     *
     * @param resource The template Cached Resource.
     * @return Http response of what was done.
     * @throws Exception if anything goes wrong
     */
    @PostMapping(path = "/v2/templates", consumes = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE}, produces = {
            MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public Object addTemplateToCache(@RequestBody CachedResource resource) throws Exception {
        try {
            Log.debug("Adding resource {" + resource.ResourceID + "} to cache repository.");
            templateCacheService.addTemplate(resource);
            // Success returns 202 with an empty AccessProviders CachedResource, not the stored
            // resource. The type is written with its full package name because the imported
            // CachedResource name refers to the request model.
            return new ResponseEntity(new net.evsavo.util.AccessProviders.models.CachedResource(), HttpStatus.ACCEPTED);
        } catch (Exception ex) {
            return new ResponseEntity(new ServiceError(ex), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Controller method to get metadata of templates in the cache repository.
     *
     * @return Metadata of Templates
     */
    @GetMapping(path = "/v2/templates", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public Object getTemplatesMetadata() {
        try {
            Log.debug("Getting all templates' metadata from cache repository.");
            List<net.evsavo.util.AccessProviders.models.CachedResource> templates = templateCacheService.getTemplatesMetadata();
            // Null and an empty list are treated alike and answered with a plain text message and
            // status 200, so a successful response is not always a list.
            if (templates == null || templates.isEmpty()) {
                return new ResponseEntity("No templates found.", HttpStatus.OK);
            }
            return new ResponseEntity(templates, HttpStatus.OK);
        } catch (Exception ex) {
            // Any failure while reading metadata is reported as 404, not 500.
            return new ResponseEntity(new ServiceError(ex), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Controller method to get one template from the cache repository, providing the template guid.
     *
     * @param id the guid of the resource
     * @return Http response containing the cached resource or an error object
     */
    @GetMapping(path = "/v2/templates/{TemplateID}", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public Object getTemplate(@PathVariable("TemplateID") String id) {
        try {
            Log.debug("Getting template {" + id + "} from cache repository.");
            // The blocked id check runs before any cache access, so a rejected id yields 400 and
            // never reaches getTemplate.
            if (templateCacheService.isBlockedResourceId(id)) {
                return new ResponseEntity("Invalid ResourceId or TemplateId", HttpStatus.BAD_REQUEST);
            }
            net.evsavo.util.AccessProviders.models.CachedResource template = templateCacheService.getTemplate(id);
            // A found template is returned with status 302 FOUND rather than 200.
            return new ResponseEntity(template, HttpStatus.FOUND);
        } catch (Exception ex) {
            // Any exception from the lookup becomes a 404 with a ServiceError body.
            return new ResponseEntity(new ServiceError(ex), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Controller method to remove a cached template from the cache repository.
     *
     * @param id the guid of the template
     * @return Http response containing an empty cached resource or an error object
     */
    @DeleteMapping(path = "/v2/templates/{TemplateID}", consumes = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE}, produces = {
            MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public Object deleteTemplateFromCache(@PathVariable("TemplateID") String id) {
        try {
            Log.debug("Deleting template {" + id + "} from cache repository.");
            // Applies the same blocked id guard as getTemplate before any delete is attempted.
            if (templateCacheService.isBlockedResourceId(id)) {
                return new ResponseEntity("Invalid ResourceId or TemplateId", HttpStatus.BAD_REQUEST);
            }
            templateCacheService.deleteTemplate(id);
            // As with the add route, success returns 202 with an empty CachedResource body.
            return new ResponseEntity(new net.evsavo.util.AccessProviders.models.CachedResource(), HttpStatus.ACCEPTED);
        } catch (Exception ex) {
            // A failing delete is reported as 500, matching the add route rather than the read
            // routes.
            return new ResponseEntity(new ServiceError(ex), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

}
