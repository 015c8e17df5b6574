/*
 * Runs the template analysis jobs, which produce metrics and a tag tree. Each job method loads the
 * template through ReportGenerator, calls the report engine with the header license, and saves
 * either the result or a ServiceError to the repository from ControllerBase, so failures are
 * stored rather than returned. getMetrics and getTagTree return the raw engine output and let
 * exceptions reach the caller.
 */
package net.evsavo.JavaRESTfulEngine.BuinessLogic;

import SelreVan.Metrics;
import SelreVan.ServiceError;
import SelreVan.TagTree;
import SelreVan.Template;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.evsavo.JavaRESTfulEngine.Controller.ControllerBase;
import net.evsavo.JavaRESTfulEngine.service.ReportGenerator;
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

public class ToolsGenerator {
    public ToolsGenerator() {

    }

    // Gets the version of the engine.
    public static String GetVersion(){
        return ProcessReport.getVersion();
    }

    public static TemplateInfo getMetrics(Template template)
            throws TinyException, SetupException, TemplateParseException,
            DataSourceException, TagException,
            AlreadyProcessedException, OutputLimitationException, IOException, InvalidImportException {


        // The engine reads the template stream together with the license taken from the request
        // header; the stream is closed whether it succeeds or throws.
        try (InputStream input = ReportGenerator.loadTemplate(template)) {
            return ProcessReport.getTemplateMetrics(input, false, false,  template.getLicenseFromHeader());
        }
    }

    public static void metrics(Template template){

        try{
            TemplateInfo metrics = getMetrics(template);
            // On success, the metrics are saved against the same template that was analysed.
            ControllerBase.getRepository().saveMetrics(template, new Metrics(template, metrics));

        }

        catch (RuntimeException | SetupException | TemplateParseException | DataSourceException | TagException | AlreadyProcessedException | OutputLimitationException | IOException | InvalidImportException re){
            // Failures are saved against the template, so the stored outcome for this request is a
            // ServiceError in place of metrics.
            ControllerBase.getRepository().saveError(template, new ServiceError(re));
        }
    }

    public static byte[] getTagTree(Template template) throws Exception {
        // try-with-resources closes both the template stream and the output buffer, even when the
        // engine throws.
        try (
                InputStream input = ReportGenerator.loadTemplate(template);
                ByteArrayOutputStream tree = new ByteArrayOutputStream();
        ) {

            ProcessReport.getTagTree(input, tree, template.getLicenseFromHeader());
            // The result is everything the engine wrote.
            return tree.toByteArray();
        }
    }

    public  static void tagTree(Template template ){
        try {
            byte[] xml = getTagTree(template);
            ControllerBase.getRepository().saveTagTree(template, new TagTree(template, xml));

        }
        catch(Exception e){
            // Catches any Exception, so every failure of the tag tree job is saved as a
            // ServiceError.
            ControllerBase.getRepository().saveError(template, new ServiceError(e));
        }
    }

}
