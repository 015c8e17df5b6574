/*
 * Builds the version reply for the two API generations. Both carry the engine version from the
 * report library and the service version from Spring Boot build properties, and differ only in the
 * API version string.
 */
package net.evsavo.JavaRESTfulEngine.service;

import SelreVan.VersionInfo;

import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Service;

@Service
public class VersionInfoService {

    /**
     * Reported by getVersionV2; getVersionV1 reports the constant below.
     */
    private static final String REST_API_VERSION = "2.0.0.0";

    private static final String REST_API_VERSION_V1 = "1.2.0";

    private final BuildProperties buildProperties;

    public VersionInfoService(BuildProperties buildProperties) {
        this.buildProperties = buildProperties;
    }

    public VersionInfo getVersionV2() {
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.setServerApiVersion(REST_API_VERSION);
        versionInfo.setEngineVersion(ToolsGenerator.GetVersion());
        // Reads the version recorded in the Spring Boot build info.
        versionInfo.setServiceVersion(buildProperties.getVersion());
        return versionInfo;
    }

    public VersionInfo getVersionV1()
    {
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.setServerApiVersion(REST_API_VERSION_V1);
        versionInfo.setEngineVersion(ToolsGenerator.GetVersion());
        versionInfo.setServiceVersion(buildProperties.getVersion());
        return versionInfo;
    }
}
