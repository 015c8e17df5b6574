/*
 * Fetches a data source definition from a manager service over HTTP and maps the JSON reply to
 * ManagerDataSourceResponse. The base URL and bearer token come from Spring properties, and both
 * default to empty. setManagerAccessToken can replace the token, and each request uses the value
 * in place when it is sent. Every call checks both settings, builds the path from percent-encoded
 * Base64 forms of the workspace and name, sends a GET, and turns any failure into a
 * RuntimeException.
 */
package net.evsavo.JavaRESTfulEngine.BuinessLogic;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("buinessLogicFluentManagerClient")
public class FluentManagerClientImpl implements FluentManagerClient {

    private static final Logger Log = LogManager.getLogger(FluentManagerClientImpl.class);

    private static final String DATASOURCE_ENDPOINT = "/api/v2/workspaces/%s/data-sources/%s";

    @Value("${manager-url:}")
    private String managerUrl;

    @Value("${manager-access-token:}")
    private String managerAccessToken;

    private final ObjectMapper objectMapper;

    public FluentManagerClientImpl(ObjectMapper objectMapper) {
        // Configures a copy so the injected mapper is left unchanged; unknown JSON properties are
        // ignored, so extra fields in the reply don't break parsing.
        this.objectMapper = objectMapper.copy()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public ManagerDataSourceResponse getManagerDatasource(Datasource datasource) {
        // The configuration checks throw IllegalStateException before the try block, so callers
        // get that type rather than the wrapped RuntimeException.
        if(managerUrl == null || managerUrl.isEmpty()) {
            var msg = String.format("Manager URL is not configured. Please specify the '%s' property.", Constants.MANAGER_URL_PROPERTY);
            Log.error(msg);
            throw new IllegalStateException(msg);
        }
        if(managerAccessToken == null || managerAccessToken.isEmpty()) {
            var msg = String.format("Manager access token is not configured. Please specify the '%s' property or specify the %s request header.",
                    Constants.MANAGER_ACCESS_TOKEN_PROPERTY,
                    Constants.MANAGER_ACCESS_TOKEN_HEADER);
            Log.error(msg);
            throw new IllegalStateException(msg);
        }

        // Each segment is the Base64 of the raw value, percent-encoded so that '/', '+' and '='
        // stay inside it; for example, a workspace of "abc" becomes "YWJj" in the path.
        var datasourceUrl = String.format(
                DATASOURCE_ENDPOINT,
                convertToBase64(datasource.getManagerWorkspace()),
                convertToBase64(datasource.getName())
        );

        final String authHeader = "Bearer " + managerAccessToken;

        // A new client is built for each call and pinned to HTTP/1.1.
        HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(managerUrl + datasourceUrl))
                .header("Authorization", authHeader)
                .header("Accept", "application/json")
                .GET()
                .build();

        try {
            HttpResponse<String> response = httpClient.send(
                    request, HttpResponse.BodyHandlers.ofString());
            // This exception is thrown inside the try, so the catch below wraps it again; callers
            // get the generic message, and the cause holds the HTTP status.
            if(response.statusCode() != 200) {
                var msg = String.format("Failed to retrieve manager datasource '%s' in workspace '%s'. HTTP Status: %d", datasource.getName(), datasource.getManagerWorkspace(), response.statusCode());
                Log.error(msg);
                throw new RuntimeException(msg);
            }

            return this.objectMapper.readValue(response.body(), ManagerDataSourceResponse.class);
        } catch (Exception e) {
            var msg = String.format("Failed to retrieve manager datasource '%s' in workspace '%s'", datasource.getName(), datasource.getManagerWorkspace());
            Log.error(msg, e);
            throw new RuntimeException(msg, e);
        }
    }


    @Override
    public void setManagerAccessToken(String accessToken) {
        managerAccessToken = accessToken;
    }

    private String convertToBase64(String value) {
        // getBytes uses the platform default charset, so the encoded text depends on the JVM's
        // settings for non-ASCII names.
        return URLEncoder.encode(Base64.getEncoder().encodeToString(value.getBytes()), StandardCharsets.UTF_8);
    }
}
