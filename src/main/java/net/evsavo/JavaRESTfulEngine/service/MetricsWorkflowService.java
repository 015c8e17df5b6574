/*
 * Offers two routes for template metrics. queueMetrics registers a Metrics request in the shared
 * repository for the background job handler and returns a Metrics holding the request guid and the
 * template's tag. generateMetricsV1 computes the metrics on the calling thread and converts the
 * resulting TemplateInfo with MetricsV1.Create.
 */
package net.evsavo.JavaRESTfulEngine.service;

import SelreVan.Metrics;
import SelreVan.MetricsV1;
import SelreVan.Template;

import EvsavoRepository.RepositoryStatus;

import jakarta.xml.bind.JAXBException;

import net.evsavo.JavaRESTfulEngine.Controller.ControllerBase;
import net.evsavo.xmlreport.TemplateInfo;

import org.springframework.stereotype.Service;

/**
 * Service for document metrics workflow operations.
 */
@Service
public class MetricsWorkflowService
{
    /**
     * Queue a template for async metrics generation via the repository job handler.
     */
    public Metrics queueMetrics(Template template) throws JAXBException
    {
        // Queue the metrics request for the background job handler
        String guid = ControllerBase.getRepository().createRequest(template, RepositoryStatus.REQUEST_TYPE.Metrics);

        Metrics metrics = new Metrics();
        metrics.setGuid(guid);
        metrics.setTag(template.getTag());

        return metrics;
    }

    /**
     * V1 synchronous: generate metrics immediately and return MetricsV1.
     */
    public MetricsV1 generateMetricsV1(Template template) throws Exception
    {
        // Unlike the document V1 route, this route assigns no new guid to the template before
        // generating.
        TemplateInfo templateInfo = ToolsGenerator.getMetrics(template);
        return MetricsV1.Create(templateInfo);
    }
}
