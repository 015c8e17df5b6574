/*
 * Serves the server's version information over HTTP at a V2 path and a V1 path. Each handler
 * delegates to the injected VersionInfoService and returns its VersionInfo, rendered as XML or
 * JSON according to what the client accepts. Spring supplies the service through the constructor
 * when it builds the controller.
 */
package net.evsavo.JavaRESTfulEngine.Controller;

import SelreVan.VersionInfo;

import net.evsavo.JavaRESTfulEngine.service.VersionInfoService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class VersionController extends ControllerBase
{
    private static final Logger Log = LogManager.getLogger(VersionController.class);
    private final VersionInfoService versionInfoService;

    public VersionController(VersionInfoService versionInfoService)
    {
        this.versionInfoService = versionInfoService;
    }

    //region V2 APIs

    @ResponseBody
    @RequestMapping(value = "/v2/version", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
    public VersionInfo getVersion() throws Exception
    {
        // The V2 handler reads the version from the service and logs its server API version at
        // debug level before returning it; the V1 handler below returns the service result
        // unchanged.
        VersionInfo version = versionInfoService.getVersionV2();
        if (Log.isDebugEnabled())
            Log.debug(String.format("Version Get() = %s", version.getServerApiVersion()));
        return version;
    }

    //endregion

    //region V1 APIs

    @ResponseBody
    @RequestMapping(value = "/v1/version", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public VersionInfo getVersionV1() throws Exception
    {
        return versionInfoService.getVersionV1();
    }

    //endregion

}
