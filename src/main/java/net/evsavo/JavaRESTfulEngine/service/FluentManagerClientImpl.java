/*
 * Fetches a datasource's properties from the manager service over HTTP. The base URL and access
 * token come from the manager-url and manager-access-token properties, both defaulting to empty,
 * and setManagerAccessToken can replace the token; a token that a request carries on its datasource
 * wins over both for that datasource alone. getManagerDatasource checks that a URL and a token are
 * set and builds a GET to the workspace and datasource path, with both names Base64-encoded. It
 * sends the request with a bearer token and maps a 200 JSON body onto ManagerDataSourceResponse.
 */
package net.evsavo.JavaRESTfulEngine.service;

import SelreVan.Datasource;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.evsavo.JavaRESTfulEngine.dto.ManagerDataSourceResponse;
import net.evsavo.JavaRESTfulEngine.util.Constants;
import net.evsavo.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FluentManagerClientImpl implements FluentManagerClient {

    private static final Logger Log = LogManager.getLogger(FluentManagerClientImpl.class);

    /**
     * The two placeholders take the Base64 workspace and then the Base64 datasource name, each
     * percent-encoded as a path segment; for example, workspace "ws" becomes d3M%3D. The result is
     * appended directly to managerUrl.
     */
    private static final String DATASOURCE_ENDPOINT = "/api/v2/workspaces/%s/data-sources/%s";

    @Value("${manager-url:}")
    private String managerUrl;

    @Value("${manager-access-token:}")
    private String managerAccessToken;

    private final ObjectMapper objectMapper;

    public FluentManagerClientImpl(ObjectMapper objectMapper) {
        // Copies the injected mapper so that turning off FAIL_ON_UNKNOWN_PROPERTIES affects only
        // this client; extra fields in the manager's response are ignored.
        this.objectMapper = objectMapper.copy()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public ManagerDataSourceResponse getManagerDatasource(Datasource datasource) {

        // Configuration is checked on every call, not at startup.
        if (managerUrl == null || managerUrl.isEmpty()) {
            String errorMessage = String.format("Manager URL is not configured. Please specify the '%s' property.", Constants.MANAGER_URL_PROPERTY);
            Log.error(errorMessage);
            throw new IllegalStateException(errorMessage);
        }

        // The token may come from the request's header, kept on the datasource, or else from
        // configuration or setManagerAccessToken; the message names both sources.
        String accessToken = StringUtils.isNullOrEmpty(datasource.getManagerAccessToken()) ? managerAccessToken : datasource.getManagerAccessToken();
        if (accessToken == null || accessToken.isEmpty()) {
            String errorMessage = String.format("Manager access token is not configured. Please specify the '%s' property or specify the %s request header.", Constants.MANAGER_ACCESS_TOKEN_PROPERTY, Constants.MANAGER_ACCESS_TOKEN_HEADER);
            Log.error(errorMessage);
            throw new IllegalStateException(errorMessage);
        }

        String datasourceUrl = String.format(
            DATASOURCE_ENDPOINT,
            convertToBase64(datasource.getManagerWorkspace()),
            convertToBase64(datasource.getName())
        );

        String authHeader = "Bearer " + accessToken;
        // A new HttpClient pinned to HTTP/1.1 is built for each call.
        HttpClient httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .build();
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(managerUrl + datasourceUrl))
            .header("Authorization", authHeader)
            .header("Accept", "application/json")
            .GET()
            .build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, including other 2xx codes, is treated as a failure.
            if (response.statusCode() != 200) {
                String errorMessage = String.format(
                    "Failed to retrieve manager datasource '%s' in workspace '%s'. HTTP Status: %d",
                    datasource.getName(),
                    datasource.getManagerWorkspace(),
                    response.statusCode()
                );
                Log.error(errorMessage);
                throw new RuntimeException(errorMessage);
            }
            return objectMapper.readValue(response.body(), ManagerDataSourceResponse.class);
        } catch (Exception e) {
            // The non-200 RuntimeException above is also caught here and becomes the cause of a
            // second RuntimeException. Send failures, interruption and JSON mapping errors are
            // wrapped the same way.
            String errorMessage = String.format(
                "Failed to retrieve manager datasource '%s' in workspace '%s'",
                datasource.getName(),
                datasource.getManagerWorkspace()
            );
            Log.error(errorMessage, e);
            throw new RuntimeException(errorMessage, e);
        }
    }

    @Override
    public void setManagerAccessToken(String accessToken) {
        managerAccessToken = accessToken;
    }

    /**
     * Helper method to convert a string value to Base64, percent-encoded for a URL path segment.
     * @param value the string to convert
     * @return the Base64 representation of the string, with '/', '+' and '=' escaped
     */
    private String convertToBase64(String value) {
        // getBytes() uses the platform default charset. A null name throws NullPointerException
        // here, outside the try block, so that case reaches the caller unwrapped.
        return URLEncoder.encode(Base64.getEncoder().encodeToString(value.getBytes()), StandardCharsets.UTF_8);
    }
}
