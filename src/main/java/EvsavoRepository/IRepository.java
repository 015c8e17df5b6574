/*
 * The store behind the report server: it queues requests, hands them to the job handler, keeps each
 * job's result or error by guid, and holds cached resources. The server loads one implementation
 * (the file-system repository by default, or a class named in the "repository" property).
 */
package EvsavoRepository;

import SelreVan.CachedResource;
import SelreVan.Document;
import SelreVan.DocumentPerformance;
import SelreVan.Metrics;
import SelreVan.ServiceError;
import SelreVan.TagTree;
import SelreVan.Template;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

public interface IRepository {
    void SetJobHandler(IJobHandler jobHandler);

    void shutDown();

    String createRequest(Template template, RepositoryStatus.REQUEST_TYPE type);

    RepositoryRequest takeRequest();

    void saveReport(Template template, Document doc) throws IOException;

    void saveError(Template template, ServiceError error);

    void saveTagTree(Template template, TagTree tagTree);

    void saveMetrics(Template template, Metrics metrics);

    RequestStatus getReportStatus(String guid);

    Document getReport(String guid);

    ServiceError getError(String guid);

    TagTree getTagTree(String guid);

    Metrics getMetrics(String guid);

    void deleteReport(String guid);

    Object getMeta(String guid);

    void saveDocumentPerformanceObject(DocumentPerformance documentPerformance, String key);

    DocumentPerformance getDocumentPerformanceObject(String key);

    void saveCachedResource(CachedResource cachedResource) throws Exception;

    net.evsavo.util.AccessProviders.models.CachedResource getCachedResource(String key);

    void deleteCachedResource(String key) throws FileNotFoundException;

    /**
     * Lists the cached resources; a repository that cannot list them says so.
     */
    default List<net.evsavo.util.AccessProviders.models.CachedResource> getCachedResourcesMetadata() {
        throw new NotImplementedException("This repository does not list cached resources.");
    }

    /**
     * Names the thread that now works on the job; repositories without job leases ignore it.
     */
    default void setLeaseOwner(String guid, Thread ownerThread) {
    }
}
