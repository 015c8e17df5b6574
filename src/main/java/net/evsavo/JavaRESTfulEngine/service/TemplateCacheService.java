/*
 * Checks template-cache requests before passing them to the shared ResourceCache held by
 * ControllerBase, reporting every rejection as a ReportGeneratorException. Each id given to add,
 * get or delete is tested against blockDirectoryTraversalRegex. Adding requires an id and either
 * data or a connection string, and reading requires bytes to be present.
 */
package net.evsavo.JavaRESTfulEngine.service;

import SelreVan.CachedResource;

import java.util.List;
import java.util.regex.Pattern;

import net.evsavo.JavaRESTfulEngine.Controller.ControllerBase;
import net.evsavo.JavaRESTfulEngine.util.Constants;
import net.evsavo.JavaRESTfulEngine.util.FileSystemUtils;

import org.springframework.stereotype.Service;

@Service
public class TemplateCacheService {
    /**
     * Compiled once for each service instance and reused by every check.
     */
    private final Pattern denyPattern = Pattern.compile(Constants.blockDirectoryTraversalRegex);

    public void addTemplate(CachedResource resource) {
        // TemplateID is used only when no ResourceID was given.
        if (resource.ResourceID == null && resource.TemplateID != null) {
            resource.ResourceID = resource.TemplateID;
        }

        if (resource.ResourceID == null) {
            throw new ReportGeneratorException("No id provided. Please make sure to assign an TemplateID or ResourceID when caching.");
        }
        validateResourceId(resource.ResourceID);

        // Bytes without a file type are rejected, while a connection string alone lets the type
        // come from the URL's extension.
        if (resource.ConnectionString == null && resource.Data == null) {
            throw new ReportGeneratorException("No data or connection string provided. Please make sure to add either the template data or the connection string to the template when adding a template to the template cache.");
        } else if (resource.Data != null && resource.FileType == null) {
            throw new ReportGeneratorException("No file type provided. Please make sure to add the file type when adding a template to the template cache.");
        }

        try {
            net.evsavo.util.AccessProviders.models.CachedResource cachedResource = FileSystemUtils.convertCachedModel(resource);
            ControllerBase.resourceCache.AddTemplate(cachedResource);
        } catch (Exception ex) {
            // Download, conversion and repository failures all become ReportGeneratorException,
            // and only the message is passed on.
            throw new ReportGeneratorException(ex.getMessage());
        }
    }

    public List<net.evsavo.util.AccessProviders.models.CachedResource> getTemplatesMetadata() {
        return ControllerBase.resourceCache.getResourceListFromCache();
    }

    public net.evsavo.util.AccessProviders.models.CachedResource getTemplate(String id) {
        if (id == null) {
            throw new ReportGeneratorException("No TemplateID provided. Please make sure to assign an TemplateID when adding a template to the template cache.");
        }
        validateResourceId(id);

        net.evsavo.util.AccessProviders.models.CachedResource template = ControllerBase.resourceCache.getResourceFromCache(id, true);
        // An entry found without data is reported the same way as a missing one.
        if (template == null || template.Data == null) {
            throw new ReportGeneratorException("Could not find cached template in cache repository. Please make sure you are using the right TemplateID and that you have added the template to the cache.");
        }

        return template;
    }

    public void deleteTemplate(String id) {
        validateResourceId(id);
        ControllerBase.resourceCache.DeleteResource(id);
    }

    public boolean isBlockedResourceId(String id) {
        // A null id is never blocked, so deleteTemplate passes null on to the cache.
        return id != null && denyPattern.matcher(id).find();
    }

    private void validateResourceId(String id) {
        if (isBlockedResourceId(id)) {
            throw new ReportGeneratorException("Invalid ResourceId or TemplateId");
        }
    }
}
