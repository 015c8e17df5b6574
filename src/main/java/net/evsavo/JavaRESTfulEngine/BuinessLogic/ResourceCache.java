package net.evsavo.JavaRESTfulEngine.BuinessLogic;

import SelreVan.FileExtension;
import SelreVan.Template;
import SelreVan.TemplateV1;

import EvsavoRepository.IRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.regex.Pattern;

import net.evsavo.JavaRESTfulEngine.util.Constants;
import net.evsavo.JavaRESTfulEngine.util.FileSystemUtils;
import net.evsavo.util.AccessProviders.models.CachedResource;
import net.evsavo.util.AccessProviders.models.ICacheHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceCache implements ICacheHandler
{  // cache for resources and templates.
    public static final String CACHE_RESOURCE_URL = "file://resources/";
    /**
     * Raw table of resource ID to CachedResource, so reads need a cast.
     */
    public Hashtable resourceCache;
    public String cacheDir;
    private IRepository repo;


    public ResourceCache(IRepository repository) throws IOException {
        this.resourceCache = new Hashtable();
        this.cacheDir = FileSystemUtils.CacheDir;
        this.repo = repository;

        // createDirectories also creates any missing parent directories; a failure reaches the
        // caller as IOException.
        if(!Files.exists(Paths.get(cacheDir)))
            Files.createDirectories(Paths.get(cacheDir));
    }

    private static final Logger Log = LogManager.getLogger(ResourceCache.class);
   public void AddTemplate(CachedResource cachedTemplateResource) throws Exception
    {

        // The original connection string is kept because the download below clears it, and the
        // file type may still be taken from it.
        String fileName = cachedTemplateResource.ConnectionString;
        // When no bytes are supplied, the whole response body is read in 1024-byte chunks, and the
        // connection string is cleared so the saved record holds only the data.
        if(cachedTemplateResource.Data == null)
        {
            URL address = new URL(cachedTemplateResource.ConnectionString);
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            URLConnection conn = address.openConnection();

            try(InputStream inputStream = conn.getInputStream()){
                int n = 0;

                byte[] buffer = new byte[1024];

                while (-1 != (n = inputStream.read(buffer)))
                {
                    output.write(buffer, 0, n);
                }
            }

            cachedTemplateResource.Data = output.toByteArray();
            cachedTemplateResource.ConnectionString = null;
        }

        // The resource is saved only to the repository; the in-memory table is filled later by
        // getResourceFromCache.
        SelreVan.CachedResource cachedResource = new SelreVan.CachedResource();
        cachedResource.ResourceID = cachedTemplateResource.ResourceID;
        cachedResource.Data = cachedTemplateResource.Data;
        cachedResource.ConnectionString = cachedTemplateResource.ConnectionString;
        cachedResource.FileType = this.getFileType(cachedTemplateResource, fileName);
        repo.saveCachedResource(cachedResource);


        Log.debug("Added template {" + cachedTemplateResource.ResourceID + "} to cache repository.");
    }

    private String getFileType(CachedResource resource, String originalFileName) {
        // An explicit type wins; otherwise the text after the last period is used, so
        // "a/report.docx" gives "docx", and a name with no period, or no name, gives null.
        if(resource.FileType != null && !resource.FileType.isEmpty())
            return resource.FileType;
        if (originalFileName == null)
            return null;
        String[] parts = originalFileName.split("\\.");

        // Make sure there is a period in the filename.
        if (parts.length > 1)
        {
            return parts[parts.length - 1].trim();
        }
        return null;
    }

    public Hashtable getResourceCache() {
        return this.resourceCache;
    }

    public void setResourceCache(Hashtable value) {
        this.resourceCache = value;
    }

    public String getCacheDir() {
        return this.cacheDir;
    }

    public void setCacheDir(String value) {
        this.cacheDir = value;
    }

    public CachedResource getResourceFromCache(String id, boolean load)
    {
        Log.debug("Getting template {" + id + "} from cache repository.");

        // A hit in memory returns without a repository lookup, whatever the load flag is.
        if (this.resourceCache.containsKey(id))
        {
            return (CachedResource) resourceCache.get(id);
        }
        if (id.contains(File.separator + "cache"))
        {
            // id is a file path inside the cache folder; strip the folder and the .resourceCache extension
            String tmp = id.substring(id.lastIndexOf(File.separator));
            // For "/data/cache/abc" followed by the cache extension, tmp is "/abc" plus that
            // extension, whatever the folders above are named, and the substring drops the leading
            // separator and the extension, leaving "abc".
            id = tmp.substring(1, tmp.length() - FileExtension.ResourceCache.length());

        }
        CachedResource cachedResource = repo.getCachedResource(id);

        if (cachedResource != null)
        {
            if (load)
            {
                // Kept in memory under the stripped ID, and only when load is true.
                resourceCache.put(id, cachedResource);
                Log.debug("Loaded template {" + cachedResource.ResourceID + "} from cache repository into memory.");
            }
            return cachedResource;
        }

        Log.debug("Did not find template {" + id + "}.");

        return null;
    }

    public enum TemplateCacheCheckResult {
        NotCachedResource,
        NotFoundInCache,
        FoundInCacheDataLoaded,
        InvalidTemplateId
    }

    /**
     * Returns which case applied; the template is changed only in the FoundInCacheDataLoaded case.
     */
    public TemplateCacheCheckResult updateTemplateFromResourceCache(Template template)
    {
        if (template.getConnectionString() != null && template.getConnectionString().startsWith(CACHE_RESOURCE_URL)) {
            // rejects ".." path segments
            Pattern denyPattern = Pattern.compile(Constants.blockDirectoryTraversalRegex);

            if (denyPattern.matcher(template.getConnectionString()).find())
            {
                return TemplateCacheCheckResult.InvalidTemplateId;
            }

            var templateData = getCachedTemplateData(template.getConnectionString());

            if (templateData == null)
                return TemplateCacheCheckResult.NotFoundInCache;

            template.setData(templateData);
            // The connection string is cleared so later processing uses the loaded data instead.
            template.setConnectionString(null);
            return TemplateCacheCheckResult.FoundInCacheDataLoaded;
        }

        return TemplateCacheCheckResult.NotCachedResource;
    }

    public TemplateCacheCheckResult updateTemplateFromResourceCache(TemplateV1 template) {
        // Same handling as the Template overload, applied to the URI field.
        if (template.getUri() != null && template.getUri().startsWith(CACHE_RESOURCE_URL)) {
            // rejects ".." path segments
            Pattern denyPattern = Pattern.compile(Constants.blockDirectoryTraversalRegex);

            if(denyPattern.matcher(template.getUri()).find()) {
               return TemplateCacheCheckResult.InvalidTemplateId;
            }

            var templateData = getCachedTemplateData(template.getUri());

            if(templateData == null) {
                return TemplateCacheCheckResult.NotFoundInCache;
            }

            template.setData(templateData);
            template.setUri(null);
            return TemplateCacheCheckResult.FoundInCacheDataLoaded;
        } else {
            return TemplateCacheCheckResult.NotCachedResource;
        }
    }

    private byte[] getCachedTemplateData(String connectionString) {
        String cachedResourceId = connectionString.substring(CACHE_RESOURCE_URL.length());
        CachedResource cachedResource = getResourceFromCache(cachedResourceId, true);
        if (cachedResource != null) {
            return cachedResource.Data;
        }
        return null;
    }

    public void DeleteResource(String id) {
        // The memory entry is removed only after the repository delete succeeds; a
        // FileNotFoundException is rethrown unchecked and skips the debug log.
        try {
            repo.deleteCachedResource(id);
            resourceCache.remove(id);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        Log.debug("Deleted template {" + id + "} from cache repository.");
    }
    public void clearCache(){
        Log.info("Clearing template cache...");
        // Only the in-memory table is emptied; the repository records stay.
        resourceCache.clear();
        Log.info("Cache cleared.");
    }

    public String getFileExtension(String fileName) {
        // split takes a regex in which "." matches any character, so "abc.resourceCache" gives the
        // ID "abc"; the lookup does not load the resource into memory.
        String id = fileName.split(".resourceCache")[0];
        CachedResource resource = getResourceFromCache(id, false);
        if (resource != null)
            return resource.FileType;
        return null;

    }
}
