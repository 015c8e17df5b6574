/*
 * Static helpers that run engine tools on a template: reporting the engine version, computing
 * template metrics and building the tag tree. Each tool comes as a pair. A get method loads the
 * template through ReportGenerator and returns the raw result or throws. A void method wraps it,
 * saving the result to the ControllerBase repository on success, or a ServiceError for the same
 * template on failure, so callers learn the outcome from the repository.
 */
package net.evsavo.JavaRESTfulEngine.service;

import SelreVan.Metrics;
import SelreVan.ServiceError;
import SelreVan.TagTree;
import SelreVan.Template;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.evsavo.JavaRESTfulEngine.Controller.ControllerBase;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.AlreadyProcessedException;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SetupException;
import net.evsavo.xmlreport.TemplateInfo;

public class ToolsGenerator
{
    /**
     * Get the current version of the engine (jar) in the java rest service.
     * @return the version number/string of the engine.
     */
    public static String GetVersion()
    {
        // Reports the engine library's own version, not this service's.
        return ProcessReport.getVersion();
    }

    public static TemplateInfo getMetrics(Template template) throws TinyException, SetupException,
            TemplateParseException, DataSourceException, TagException, AlreadyProcessedException, OutputLimitationException, IOException, InvalidImportException {
        // Both boolean flags are passed as false, and the license passed is the one returned by
        // getLicenseFromHeader; the template stream is closed whether the engine succeeds or throws.
        try (InputStream input = ReportGenerator.loadTemplate(template)) {
            return ProcessReport.getTemplateMetrics(input, false, false, template.getLicenseFromHeader());
        }
    }

    public static void metrics(Template template) {
        try {
            TemplateInfo templateInfo = getMetrics(template);
            // On success a Metrics built from the template and the engine result is stored.
            ControllerBase.getRepository().saveMetrics(template, new Metrics(template, templateInfo));
        }
        catch (SetupException | TemplateParseException | DataSourceException | TagException |
               AlreadyProcessedException | OutputLimitationException | IOException | InvalidImportException |
               RuntimeException e) {
            // Any listed checked failure or runtime exception is stored as a ServiceError under
            // the same template instead of being thrown.
            ControllerBase.getRepository().saveError(template, new ServiceError(e));
        }
    }

    public static byte[] getTagTree(Template template) throws Exception
    {
        // try-with-resources closes the loaded template stream and the output buffer even when the
        // engine throws.
        try (InputStream input = ReportGenerator.loadTemplate(template); ByteArrayOutputStream tree = new ByteArrayOutputStream()) {
            ProcessReport.getTagTree(input, tree, template.getLicenseFromHeader());
            // The collected bytes are read before the resources close.
            return tree.toByteArray();
        }
    }

    public static void tagTree(Template template) {
        try
        {
            byte [] xml = getTagTree(template);
            // The bytes are stored as a TagTree tied to the same template.
            ControllerBase.getRepository().saveTagTree(template, new TagTree(template, xml));
        }
        catch (Exception e) {
            // Unlike metrics, every Exception is caught here, since getTagTree declares Exception.
            ControllerBase.getRepository().saveError(template, new ServiceError(e));
        }
    }


}
