/*
 * Prepares incoming report requests before generation. It checks that a template carries data or a
 * data location, requires and lowercases the output format, checks the GUID form, and gives each
 * datasource a non-null dataset array. It also sets the license and manager token from request
 * headers onto the template, so each queued request carries its own.
 */
package net.evsavo.JavaRESTfulEngine.service;

import SelreVan.DataSet;
import SelreVan.Datasource;
import SelreVan.Template;
import SelreVan.TemplateV1;

import jakarta.servlet.http.HttpServletRequest;

import java.util.regex.Pattern;

import net.evsavo.JavaRESTfulEngine.Controller.ControllerBase;
import net.evsavo.JavaRESTfulEngine.util.Constants;
import net.evsavo.util.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class TemplateRequestService {

    /**
     * Compiled once per instance. The regex is anchored and accepts only lowercase hex, a version
     * digit from 1 to 5 and a variant digit of 8, 9, a or b, so
     * 123e4567-e89b-12d3-a456-426614174000 matches but the same value in uppercase does not.
     */
    private final Pattern uuidPattern = Pattern.compile(Constants.UUIDRegex);

    /**
     * Refreshes template from cache
     *
     * @param template
     */
    public ResourceCache.TemplateCacheCheckResult refreshTemplateFromCache(Template template) {
        // Delegates to the static cache shared through ControllerBase and returns its check result
        // unchanged.
        return ControllerBase.resourceCache.updateTemplateFromResourceCache(template);
    }

    /**
     * Refreshes template from cache
     *
     * @param template
     */
    public ResourceCache.TemplateCacheCheckResult refreshTemplateFromCache(TemplateV1 template) {
        // Same delegation for the version 1 template model.
        return ControllerBase.resourceCache.updateTemplateFromResourceCache(template);
    }

    /**
     * Validates template data is provided in request.
     *
     * @param template
     */
    public void checkTemplateData(Template template) {
        // Passes when Data is set even if the connection string is empty; fails only when Data is
        // null and the connection string is null or empty.
        if (template.getData() == null && (template.getConnectionString() == null || template.getConnectionString().isEmpty()))
            throw new ReportGeneratorException("Template not provided. Specify the Data or ConnectionString element.");
    }

    /**
     * Validates template data is provided in request.
     *
     * @param template
     */
    public void checkTemplateData(TemplateV1 template) {
        // Same rule as for Template, but the fallback location is the Uri rather than a connection
        // string.
        if (template.getData() == null && (template.getUri() == null || template.getUri().isEmpty()))
            throw new ReportGeneratorException("Template not provided. Specify the Data or Uri element.");
    }

    /**
     * Validates outputformat and normalizes it to the lower case
     *
     * @param template
     */
    public void normalizeOutputFormat(Template template) {
        // The null check has to come first, because the lowercasing below would throw on null.
        if (template.getOutputFormat() == null)
            throw new ReportGeneratorException("OutputFormat not provided. Specify the output format.");
        // toLowerCase uses the default locale, so "PDF" becomes "pdf".
        template.setOutputFormat(template.getOutputFormat().toLowerCase());
    }

    /**
     * Validates guid is empty or matches the uuid pattern
     *
     * @param template
     */
    public void validateEmptyOrUuidGuid(Template template) {
        // A null or empty GUID is accepted; any other value must match the whole pattern, or the
        // request is rejected.
        if (!StringUtils.isNullOrEmpty(template.getGuid()) && !uuidPattern.matcher(template.getGuid()).matches())
            throw new ReportGeneratorException("Guid should be empty.");
    }

    /**
     * Fills empty datasets array for each datasource
     *
     * @param template
     */
    public void fillDatasets(Template template) {
        Datasource[] datasources = template.getDatasources();
        if (datasources == null)
            return;
        // Only null arrays are replaced and existing ones, even empty, are kept, so afterwards
        // every datasource has a non-null dataset array.
        for (Datasource ds : datasources)
            if (ds.getDatasets() == null)
                ds.setDatasets(new DataSet[0]);
    }

    /**
     * Applies the license and the X-MANAGER-ACCESS-TOKEN header to the template
     *
     * @param template
     * @param request
     */
    public void checkLicenseAndTokens(Template template, HttpServletRequest request) {
        // The license is always set on the template, while the manager token is only passed on
        // when the header holds a non-empty value.
        applyLicense(template, request);
        applyManagerAccessToken(template, request);
    }

    /**
     * For a TemplateV1, this method uses the license provided in the TemplateV1 object, falling back to the header or the service default license if it is not present in the object.
     *
     * @param template
     * @param templateV1
     * @param request
     */
    public void applyV1License(Template template, TemplateV1 templateV1, HttpServletRequest request) {
        // License precedence: a non-empty license in the version 1 body wins, then the header,
        // then the service default.
        if (!StringUtils.isNullOrEmpty(templateV1.getLicense()))
            template.setLicense(templateV1.getLicense());
        else
            applyLicense(template, request);
    }

    /**
     * Applies a header license to a template if present, otherwise uses the service default license
     *
     * @param template
     * @param request
     */
    private void applyLicense(Template template, HttpServletRequest request) {
        // A header that is present but empty still wins over the default, since only null is
        // checked here; a null request goes straight to the default.
        if (request != null && request.getHeader(Constants.LICENSE_KEY_HEADER) != null)
            template.setLicense(request.getHeader(Constants.LICENSE_KEY_HEADER));
        else
            template.setLicense(ControllerBase.getLicense());
    }

    /**
     * Applies a non-empty header access token to the template's datasources, which the manager
     * client uses in place of its configured token
     *
     * @param template
     * @param request
     */
    private void applyManagerAccessToken(Template template, HttpServletRequest request) {
        if (request != null && request.getHeader(Constants.MANAGER_ACCESS_TOKEN_HEADER) != null) {
            String headerAccessToken = request.getHeader(Constants.MANAGER_ACCESS_TOKEN_HEADER);
            // A header sent as an empty string returns here, so the configured token is used.
            if (StringUtils.isNullOrEmpty(headerAccessToken) || template.getDatasources() == null)
                return;

            for (Datasource ds : template.getDatasources())
                ds.setManagerAccessToken(headerAccessToken);
        }
    }
}
