/*
 * Creates document-generation results either by queueing a request in the shared repository for
 * the background job handler or by generating the document on the calling thread. queueDocument
 * registers a DocGen request, optionally records a performance object, and returns a Document
 * holding the request guid and the template's tag. processV1 gives the template a fresh random
 * guid and then picks one of the two routes by its async flag.
 */
package net.evsavo.JavaRESTfulEngine.service;

import SelreVan.Document;
import SelreVan.DocumentPerformance;
import SelreVan.FileExtension;
import SelreVan.ReportV1;
import SelreVan.Template;

import EvsavoRepository.RepositoryStatus;

import jakarta.xml.bind.JAXBException;

import java.util.UUID;

import net.evsavo.JavaRESTfulEngine.Controller.ControllerBase;
import net.evsavo.JavaRESTfulEngine.util.FileSystemUtils;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.stereotype.Service;

/**
 * Service for document generation workflow operations.
 */
@Service
public class DocumentWorkflowService
{
    /**
     * Queue a document for async generation via the repository job handler.
     */
    public Document queueDocument(Template template) throws JAXBException
    {
        // Callers get the guid returned by createRequest, while the performance record below is
        // keyed by template.getGuid() instead.
        String guid = ControllerBase.getRepository().createRequest(template, RepositoryStatus.REQUEST_TYPE.DocGen);
        if (FileSystemUtils.PerfLogging)
        {
            DocumentPerformance docPerf = new DocumentPerformance(template.getGuid());
            try
            {
                ControllerBase.getRepository().saveDocumentPerformanceObject(docPerf, template.getGuid());
            }
            catch (NotImplementedException nie)
            {
                // When the repository throws NotImplementedException for performance objects, the
                // record is written to a file named after the template guid plus .docPerformance.
                String fileName = FileSystemUtils.getFullFilename(template.getGuid() + FileExtension.DocPerformance);
                FileSystemUtils.writeDataContractToFile(docPerf, fileName);
            }
        }

        Document document = new Document();
        document.setGuid(guid);
        document.setTag(template.getTag());

        return document;
    }

    /**
     * V1 processing: synchronous generation or async queue depending on the async flag.
     */
    public ReportV1 processV1(Template template, boolean async) throws JAXBException
    {
        // Generate a GUID for the template
        template.setGuid(UUID.randomUUID().toString());

        // The random guid set just above replaces any guid the caller sent, and it applies on both
        // routes.
        if (async)
        {
            // Queue the document and return
            return new ReportV1(queueDocument(template));
        }
        else
        {
            // Process the document synchronously
            return generateDocument(template);
        }
    }

    /**
     * V1 synchronous: generate the document immediately and return it as a ReportV1.
     */
    public ReportV1 generateDocument(Template template)
    {
        Document document = ReportGenerator.generate(template);
        // The assert is checked only when assertions are enabled; otherwise a null document is
        // passed straight to ReportV1.
        assert document != null;
        return new ReportV1(document);
    }
}
