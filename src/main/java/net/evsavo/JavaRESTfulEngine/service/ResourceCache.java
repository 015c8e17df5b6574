/*
 * Keeps template resources at two levels: a persistent store in the IRepository and an in-memory
 * Hashtable keyed by resource id. AddTemplate downloads the bytes from the connection string when
 * none are given, saves the resource to the repository and evicts any entry in memory.
 * getResourceFromCache tries memory under the raw id, then under a normalized id, then the
 * repository, and can keep a repository hit in memory. The updateTemplateFromResourceCache
 * overloads turn a template pointing at CACHE_RESOURCE_URL into one carrying the cached bytes
 * inline.
 */
package net.evsavo.JavaRESTfulEngine.service;

import SelreVan.FileExtension;
import SelreVan.Template;
import SelreVan.TemplateV1;

import EvsavoRepository.IRepository;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import net.evsavo.JavaRESTfulEngine.util.Constants;
import net.evsavo.JavaRESTfulEngine.util.FileSystemUtils;
import net.evsavo.util.AccessProviders.models.CachedResource;
import net.evsavo.util.AccessProviders.models.ICacheHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceCache implements ICacheHandler {
    public static final String CACHE_RESOURCE_URL = "file://resources/";
    /**
     * Values are CachedResource entries from the access-provider models; getResourceFromCache
     * stores them under the normalized id.
     */
    public Hashtable resourceCache = new Hashtable();
    /**
     * Created by the constructor; a directory set later through setCacheDir is not created here.
     */
    public String cacheDir = FileSystemUtils.CacheDir;
    private IRepository repo;

    private static final Logger Log = LogManager.getLogger(ResourceCache.class);

    /**
     * Creates the cache directory with any missing parents; an IOException from that aborts
     * construction.
     */
    public ResourceCache(IRepository repository) throws IOException {
        repo = repository;
        if(!Files.exists(Paths.get(cacheDir))){
            Files.createDirectories(Paths.get(cacheDir));
        }
    }

    public void AddTemplate(CachedResource cachedTemplateResource) throws Exception {
        // Saved before the connection string is cleared below, so the file type can still be taken
        // from the URL's extension.
        String sourceFileName = cachedTemplateResource.ConnectionString;
        if (cachedTemplateResource.Data == null) {
            //stream template from url
            URL address = new URL(cachedTemplateResource.ConnectionString);
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            URLConnection conn = address.openConnection();
            try (InputStream inputStream = conn.getInputStream()) {
                int n = 0;
                byte[] buffer = new byte[1024];
                while (-1 != (n = inputStream.read(buffer))) {
                    output.write(buffer, 0, n);
                }
            }
            cachedTemplateResource.Data = output.toByteArray();
            // With the bytes in hand, the stored resource carries no connection string.
            cachedTemplateResource.ConnectionString = null;
        }

        SelreVan.CachedResource cachedResource = new SelreVan.CachedResource();
        cachedResource.ResourceID = cachedTemplateResource.ResourceID;
        cachedResource.Data = cachedTemplateResource.Data;
        cachedResource.ConnectionString = cachedTemplateResource.ConnectionString;
        cachedResource.FileType = getFileType(cachedTemplateResource, sourceFileName);

        // Saved before the memory entry is dropped, so the next lookup reloads the new content
        // from the repository.
        repo.saveCachedResource(cachedResource);
        // a template loaded earlier under this id is read again with the new content
        resourceCache.remove(cachedTemplateResource.ResourceID);

        Log.debug("Added template {" + cachedTemplateResource.ResourceID + "} to cache repository.");
    }

    /**
     * An explicit non-empty FileType wins; otherwise the text after the last dot is used, e.g.
     * "report.docx" gives "docx", and a name without a dot gives null.
     */
    private String getFileType(CachedResource resource, String originalFileName) {
        if(resource.FileType != null && !resource.FileType.isEmpty()){
            return resource.FileType;
        }
        if (originalFileName == null) {
            return null;
        }

        String[] fileNameSegments = originalFileName.split("\\.");
        if (fileNameSegments.length > 1) {
            return fileNameSegments[fileNameSegments.length - 1].trim();
        }
        return null;
    }

    public Hashtable getResourceCache() {
        return resourceCache;
    }

    public void setResourceCache(Hashtable cache) {
        resourceCache = cache;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String dir) {
        cacheDir = dir;
    }

    /**
     * The load flag decides whether a repository hit is kept in memory; a null result means the
     * resource is in neither memory nor the repository.
     */
    public CachedResource getResourceFromCache(String id, boolean load) {
        Log.debug("Getting template {" + id + "} from cache repository.");
        if (resourceCache.containsKey(id))
            return (CachedResource) resourceCache.get(id);

        String normalizedId = normalizeResourceId(id);
        if (normalizedId != null) {
            if (!normalizedId.equals(id) && resourceCache.containsKey(normalizedId)) {
                return (CachedResource) resourceCache.get(normalizedId);
            }

            CachedResource cachedResource = repo.getCachedResource(normalizedId);
            if (cachedResource != null) {
                // With load false the repository copy is returned without being stored in memory.
                if (load) {
                    resourceCache.put(normalizedId, cachedResource);
                    Log.debug("Loaded template {" + cachedResource.ResourceID + "} from cache repository into memory.");
                }

                return cachedResource;
            }
        }

        Log.debug("getResourceFromCache(): Did not find template with id: {" + id + "}.");
        return null;
    }

    /**
     * Reduces a path-like id to its last segment minus the FileExtension.ResourceCache suffix,
     * e.g. "templates/invoice" gives "invoice"; null stays null.
     */
    private String normalizeResourceId(String id) {
        if (id == null) {
            return null;
        }

        String normalized = id;
        // Both separators are considered, so "a/b\\c" and "a\\b/c" each reduce to "c".
        int lastSeparator = Math.max(normalized.lastIndexOf('/'), normalized.lastIndexOf('\\'));
        if (lastSeparator >= 0) {
            normalized = normalized.substring(lastSeparator + 1);
        }

        if (normalized.endsWith(FileExtension.ResourceCache)) {
            normalized = normalized.substring(0, normalized.length() - FileExtension.ResourceCache.length());
        }

        return normalized;
    }

    public List<CachedResource> getResourceListFromCache() {
        return repo.getCachedResourcesMetadata();
    }

    public enum TemplateCacheCheckResult {
        NotCachedResource,
        NotFoundInCache,
        FoundInCacheDataLoaded,
        InvalidTemplateId
    }

    /**
     * Only connection strings beginning with CACHE_RESOURCE_URL are handled; they are checked
     * against blockDirectoryTraversalRegex before any lookup, and other strings return
     * NotCachedResource unchanged.
     */
    public TemplateCacheCheckResult updateTemplateFromResourceCache(Template template) {
        if (template.getConnectionString() != null && template.getConnectionString().startsWith(CACHE_RESOURCE_URL)) {
            Pattern denyPattern = Pattern.compile(Constants.blockDirectoryTraversalRegex);
            if (denyPattern.matcher(template.getConnectionString()).find()) {
                return TemplateCacheCheckResult.InvalidTemplateId;
            }
            byte[] templateData = getCachedTemplateData(template.getConnectionString());
            if (templateData == null) {
                return TemplateCacheCheckResult.NotFoundInCache;
            }

            template.setData(templateData);
            //set connection string to null so DocGen does not try to fetch the template using the cache resource url
            template.setConnectionString(null);
            return TemplateCacheCheckResult.FoundInCacheDataLoaded;
        }

        return TemplateCacheCheckResult.NotCachedResource;
    }

    /**
     * Same rules as the Template overload, applied to the TemplateV1 URI.
     */
    public TemplateCacheCheckResult updateTemplateFromResourceCache(TemplateV1 template) {
        if (template.getUri() != null && template.getUri().startsWith(CACHE_RESOURCE_URL)) {
            Pattern denyPattern = Pattern.compile(Constants.blockDirectoryTraversalRegex);
            if (denyPattern.matcher(template.getUri()).find()) {
                return TemplateCacheCheckResult.InvalidTemplateId;
            }
            byte[] templateData = getCachedTemplateData(template.getUri());
            if (templateData == null) {
                return TemplateCacheCheckResult.NotFoundInCache;
            }

            template.setData(templateData);
            //set uri to null so DocGen does not try to fetch the template using the cache resource url
            template.setUri(null);
            return TemplateCacheCheckResult.FoundInCacheDataLoaded;
        }

        return TemplateCacheCheckResult.NotCachedResource;
    }

    private byte[] getCachedTemplateData(String connectionString) {
        // Strips the prefix and loads the resource into memory, so later requests for the same
        // template are served from the Hashtable.
        String cachedResourceId = connectionString.substring(CACHE_RESOURCE_URL.length());
        CachedResource cachedResource = getResourceFromCache(cachedResourceId, true);
        if (cachedResource != null) {
            return cachedResource.Data;
        }

        return null;
    }


    /**
     * The memory entry is removed only after the repository delete succeeds; a
     * FileNotFoundException is rethrown unchecked, so the debug log line is skipped.
     */
    public void DeleteResource(String id) {
        try {
            repo.deleteCachedResource(id);
            resourceCache.remove(id);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }

        Log.debug("Deleted template {" + id + "} from cache repository.");
    }

    /**
     * Empties only the memory level; repository entries stay and are reloaded on the next lookup.
     */
    public void clearCache(){
        Log.info("Clearing template cache...");
        resourceCache.clear();
        Log.info("Cache cleared.");
    }

    public String getFileExtension(String fileName) {
        // Keeps the text before the split pattern, e.g. "invoice.resourceCache" gives "invoice".
        // The lookup does not load the resource into memory.
        String id = fileName.split(".resourceCache")[0];
        CachedResource resource = getResourceFromCache(id, false);
        if(resource != null) {
            return resource.FileType;
        }

        return null;
    }
}
