/*
 * Stands in for IRepository in tests: save, delete, queue and shutdown calls do nothing, and
 * createRequest only stamps a fresh random guid on the template. Lookups answer from the fixed
 * guids in MockRepositoryUtil. getReportStatus maps each known guid to a job status and request
 * type. The getters for documents, tag trees, metrics, errors and metadata load XML from
 * ReportsDir, named by guid plus a FileExtension suffix, so those files must exist for the guids
 * that reach them.
 */
package MockRepository;

import SelreVan.CachedResource;
import SelreVan.Document;
import SelreVan.DocumentMeta;
import SelreVan.DocumentPerformance;
import SelreVan.FileExtension;
import SelreVan.Metrics;
import SelreVan.ServiceError;
import SelreVan.TagTree;
import SelreVan.Template;

import EvsavoRepository.IJobHandler;
import EvsavoRepository.IRepository;
import EvsavoRepository.RepositoryRequest;
import EvsavoRepository.RepositoryStatus;
import EvsavoRepository.RequestStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * This is a mock repository class used for unit testing. The objects returned are controlled in MockRepositoryUtil.java
 */
public class MockRepository implements IRepository {


    public String getReportsDir()
    {
        return MockRepositoryUtil.ReportsDir;
    }


    @Override
    public void SetJobHandler(IJobHandler jobHandler)
    {
    }


    @Override
    public void shutDown() {
    }

    @Override
    public String createRequest(Template template, RepositoryStatus.REQUEST_TYPE type) {
        // The template is changed in place; a random guid never equals any constant, so
        // getReportStatus returns null for it.
        template.setGuid(UUID.randomUUID().toString());
        return template.getGuid();
    }



    @Override
    public RepositoryRequest takeRequest() {
        // Always null, so a worker polling this repository never receives work.
        return null;
    }

    @Override
    public void saveReport(Template template, Document doc) throws IOException {
    }

    @Override
    public void saveError(Template template, ServiceError error) {
    }

    @Override
    public void saveTagTree(Template template, TagTree tagTree) {
    }

    @Override
    public void saveMetrics(Template template, Metrics metrics) {
    }

    /**
     * Returns status of the request of the specific Guid
     */
    @Override
    public RequestStatus getReportStatus(String guid) {

        // Calls equals on guid, so a null guid throws NullPointerException.
        if (guid.equals(MockRepositoryUtil.RETURN_NULL))
            return null;
        // Three guids report Complete; they differ only by request type (DocGen, Metrics,
        // TagTree), which tells the caller which getter applies.
        if (guid.equals(MockRepositoryUtil.RETURN_DOCUMENT))
            return new RequestStatus(RepositoryStatus.JOB_STATUS.Complete, RepositoryStatus.REQUEST_TYPE.DocGen);
        if (guid.equals(MockRepositoryUtil.RETURN_GENERATING))
            return new RequestStatus(RepositoryStatus.JOB_STATUS.Generating, RepositoryStatus.REQUEST_TYPE.DocGen);
        if (guid.equals(MockRepositoryUtil.RETURN_PENDING))
            return new RequestStatus(RepositoryStatus.JOB_STATUS.Pending, RepositoryStatus.REQUEST_TYPE.DocGen);
        if (guid.equals(MockRepositoryUtil.RETURN_ERROR))
            return new RequestStatus(RepositoryStatus.JOB_STATUS.Error, RepositoryStatus.REQUEST_TYPE.DocGen);
        if (guid.equals(MockRepositoryUtil.RETURN_LICENSE_ERROR))
            return new RequestStatus(RepositoryStatus.JOB_STATUS.LicenseError, RepositoryStatus.REQUEST_TYPE.DocGen);
        if (guid.equals(MockRepositoryUtil.RETURN_COMPLETE_METRICS))
            return new RequestStatus(RepositoryStatus.JOB_STATUS.Complete, RepositoryStatus.REQUEST_TYPE.Metrics);
        if (guid.equals(MockRepositoryUtil.RETURN_COMPLETE_TAGTREE))
            return new RequestStatus(RepositoryStatus.JOB_STATUS.Complete, RepositoryStatus.REQUEST_TYPE.TagTree);

        // Unknown guids get null, the same answer as RETURN_NULL.
        return null;
    }

    /**
     * Returns stored report of the specific Guid
     */
    @Override
    public Document getReport(String guid) {
        // The path is built by plain concatenation, e.g. ReportsDir + guid +
        // FileExtension.DocGenComplete. A missing or bad file throws IllegalStateException instead
        // of returning null.
        if (guid.equals(MockRepositoryUtil.RETURN_DOCUMENT))
            return MockRepositoryUtil.readDataContractFromFile(MockRepositoryUtil.ReportsDir+guid+FileExtension.DocGenComplete, Document.class);
        else
            return null;
    }

    public ServiceError getError(String guid)
    {
        // Every guid other than RETURN_ERROR falls through to the license-error file, so an
        // unknown guid throws when that file is absent rather than returning null.
        if (guid.equals(MockRepositoryUtil.RETURN_ERROR))
            return MockRepositoryUtil.readDataContractFromFile(MockRepositoryUtil.ReportsDir+guid+FileExtension.Error, ServiceError.class);
        else
            return MockRepositoryUtil.readDataContractFromFile(MockRepositoryUtil.ReportsDir+guid+FileExtension.LicenseError, ServiceError.class);
    }

    @Override
    public TagTree getTagTree(String guid) {
        if (guid.equals(MockRepositoryUtil.RETURN_COMPLETE_TAGTREE))
            return MockRepositoryUtil.readDataContractFromFile(MockRepositoryUtil.ReportsDir+guid+FileExtension.TagTreeComplete, TagTree.class);
        else
            return null;
    }

    @Override
    public Metrics getMetrics(String guid) {
        if (guid.equals(MockRepositoryUtil.RETURN_COMPLETE_METRICS))
            return MockRepositoryUtil.readDataContractFromFile(MockRepositoryUtil.ReportsDir+guid+FileExtension.MetricsComplete, Metrics.class);
        else
            return null;
    }

    @Override
    public void deleteReport(String guid) {
    }

    @Override
    public Object getMeta(String guid) {
        // There is no guid check here: any guid reads its document file, and a missing file throws
        // IllegalStateException.
        Document doc = MockRepositoryUtil.readDataContractFromFile(getReportsDir() + guid + FileExtension.DocGenComplete, Document.class);
        return SetReportMeta(doc);
    }


    private DocumentMeta SetReportMeta(Document doc)
    {
        // Copies only the guid, page count, import info, tag and errors; the rest of the document
        // is left out of the metadata.
        DocumentMeta docMeta = new DocumentMeta();

        docMeta.setGuid(doc.getGuid());
        docMeta.setNumberOfPages(doc.getNumberOfPages());
        docMeta.setImportInfo(doc.getImportInfo());
        docMeta.setTag(doc.getTag());
        docMeta.setErrors(doc.getErrors());
        return docMeta;
    }

    @Override
    public void saveDocumentPerformanceObject(DocumentPerformance documentPerformance, String key) {
    }

    @Override
    public DocumentPerformance getDocumentPerformanceObject(String key)  {
        // No performance data is kept, so every key yields null.
        return null;
    }

    @Override
    public void saveCachedResource(CachedResource cachedResource) throws Exception {
    }

    @Override
    public net.evsavo.util.AccessProviders.models.CachedResource getCachedResource(String key) {
        return null;
    }

    @Override
    public List<net.evsavo.util.AccessProviders.models.CachedResource> getCachedResourcesMetadata() {
        // Returns an empty, immutable list rather than null.
        return List.of();
    }

    @Override
    public void deleteCachedResource(String key) throws FileNotFoundException {
    }
}
